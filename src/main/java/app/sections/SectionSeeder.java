package app.sections;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Locale;

import app.model.Element;
import app.model.ElementFactory;
import app.session.NetClient;
import app.ui.AppLog;

/** Edition ("section") of the app: its type, brand, hosts and root groups; loaded from the app settings. */
public class SectionSeeder {

    private static final String PREFS = "App_Settings_Prefs_File";
    /** Edition type used when none is configured: the main communicator. */
    public static final String DEFAULT_TYPE = "rvs";
    private static final String DEFAULT_HOST = "portal.example";
    private static final String DEFAULT_NAME = "Talvovan";
    private static final String VERSION_CODE = "1.11.77.2";

    private static String type = DEFAULT_TYPE;
    private static String mode = "";
    private static String primaryHost = DEFAULT_HOST;
    private static String customHost = null;
    private static String brandKey = null;
    private static String siteName = DEFAULT_NAME;
    private static String secondaryName = "";
    private static int rootGroupId = 0;
    private static int activeGroupId = 0;
    private static boolean brandLogo = false;
    private static boolean brandIcon = false;
    private static boolean userCatalogEnabled = true;
    private static boolean userCatalogLocked = false;
    private static boolean strictDomain = false;
    private static boolean limited = false;
    private static boolean loaded = false;

    /** Title of the branded edition (used instead of the root group when customFlag is set). */
    public static String brandTitle = null;
    /** The edition is a custom (branded) build. */
    public static boolean customFlag = false;
    /** Groups (root elements) the current user works in. */
    public static HashSet<Element> groups = new HashSet<>();

    private static boolean is(String t) {
        return t.equals(type);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Reads the edition settings (type, hosts, brand) stored in the app settings. */
    public static void loadCustomInfo(Context context) {
        SharedPreferences p = prefs(context);
        type = p.getString("edition_type", DEFAULT_TYPE).toLowerCase(Locale.ROOT);
        mode = p.getString("edition_mode", "").toLowerCase(Locale.ROOT);
        primaryHost = p.getString("edition_host", DEFAULT_HOST);
        customHost = p.getString("edition_custom_host", null);
        brandKey = p.getString("edition_brand_key", null);
        brandTitle = p.getString("edition_brand_title", null);
        siteName = p.getString("edition_site_name", DEFAULT_NAME);
        secondaryName = p.getString("edition_second_name", "");
        brandLogo = p.getBoolean("edition_brand_logo", false);
        brandIcon = p.getBoolean("edition_brand_icon", false);
        strictDomain = p.getBoolean("edition_strict_domain", false);
        userCatalogEnabled = p.getBoolean("edition_user_catalog", true);
        userCatalogLocked = p.getBoolean("edition_user_catalog_locked", false);
        customFlag = brandTitle != null && brandTitle.length() > 0;
    }

    /** Limited start (before login): only the edition info, no groups. */
    public static void initLimitedInfo(Context context) {
        limited = true;
        rootGroupId = activeGroupId = 0; // no user area yet: the login goes to no organisation
        groups.clear();
    }

    /** Opens the local database of the edition. */
    public static void initDatabase(Context context, String reason) {
        AppLog.logInfo("SECT", "initDatabase " + reason);
        DatabaseHelper.getWritableDb();
    }

    /** Full load after login: edition info and the user's groups. */
    public static void load(Context context, String reason) {
        AppLog.logInfo("SECT", "load " + reason);
        loadCustomInfo(context);
        limited = false;
        int groupId = NetClient.hasSession() ? NetClient.getGroupId() : 0;
        rootGroupId = groupId;
        activeGroupId = prefs(context).getInt("active_group_" + groupId, groupId);
        groups.clear();
        if (groupId > 0) {
            Element root = ElementFactory.getElement(groupId, 1);
            if (root != null) {
                groups.add(root);
            }
        }
        if (activeGroupId > 0 && activeGroupId != groupId) {
            Element active = ElementFactory.getElement(activeGroupId, 1);
            if (active != null) {
                groups.add(active);
            }
        }
        loaded = true;
    }

    public static Element getRootGroup() {
        return rootGroupId > 0 ? ElementFactory.getElement(rootGroupId, 1) : null;
    }

    public static Element getActiveGroup() {
        int id = activeGroupId > 0 ? activeGroupId : rootGroupId;
        return id > 0 ? ElementFactory.getElement(id, 1) : null;
    }

    public static boolean hasActiveGroup() {
        return getActiveGroup() != null;
    }

    public static boolean isMainAppGroup() {
        return activeGroupId <= 0 || activeGroupId == rootGroupId;
    }

    public static boolean isAppGroup() {
        return hasActiveGroup() && !isMainAppGroup();
    }

    public static boolean isPlatformGroup() {
        return isMainAppGroup() && (isRvsType() || isUnassignedType());
    }

    public static boolean isOrganizationGroup() {
        return hasActiveGroup() && (isOrgMode() || isInnerOrgMode());
    }

    // ---------------------------------------------------------------- names and hosts

    public static String getSiteName() {
        return siteName;
    }

    /** Site name as a lower-case identifier (file names, channel ids). */
    public static String getSiteSlug() {
        return sanitizedName().toLowerCase(Locale.ROOT);
    }

    public static String getSlug() {
        return getSiteSlug();
    }

    public static String sanitizedName() {
        return siteName.replaceAll("[^A-Za-z0-9_]", "_");
    }

    public static String getAppName() {
        return sanitizedName();
    }

    public static String getAreaName() {
        return type.length() > 0 ? type : DEFAULT_TYPE;
    }

    public static String getDisplayName() {
        return customFlag ? brandTitle : siteName;
    }

    public static String getBrandedName() {
        return customFlag ? brandTitle + " (" + siteName + ")" : siteName;
    }

    public static String getBrandTitle() {
        return brandTitle;
    }

    public static String getBrandKey() {
        return brandKey;
    }

    public static String getBrandDomain() {
        return customHost != null ? customHost : primaryHost;
    }

    public static String getSecondaryName() {
        return secondaryName;
    }

    public static String getPrimaryHost() {
        return primaryHost;
    }

    public static String getCustomHost() {
        return customHost;
    }

    public static String getVersionCode() {
        return VERSION_CODE;
    }

    /** Host with the edition type: "type.host" (withGroup adds the active group id). */
    public static String buildHost(boolean withGroup) {
        String host = getAreaName() + "." + primaryHost;
        if (withGroup) {
            Element g = getActiveGroup();
            if (g != null) {
                host = host + "/" + g.getId();
            }
        }
        return host;
    }

    public static String buildFullHost() {
        return buildHost(true);
    }

    /** Host plus mode and brand: identifies this build in logs. */
    public static String buildUniqueHost() {
        StringBuilder sb = new StringBuilder(buildHost(false));
        if (mode.length() > 0) {
            sb.append('#').append(mode);
        }
        if (brandKey != null) {
            sb.append('@').append(brandKey);
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- flags

    public static boolean hasBrandLogo() {
        return brandLogo;
    }

    public static boolean hasBrandedHeader() {
        return customFlag && brandLogo;
    }

    public static boolean hasOriginalBrandIcon() {
        return brandIcon;
    }

    public static boolean showsBrandIcon() {
        return customFlag && brandIcon;
    }

    public static boolean isBrandedApp() {
        return customFlag;
    }

    public static boolean isStrictDomain() {
        return strictDomain;
    }

    public static boolean isUserCatalogEnabled() {
        return userCatalogEnabled && !limited;
    }

    public static boolean isUserCatalogLocked() {
        return userCatalogLocked;
    }

    public static boolean isFlagged() {
        return customFlag || brandKey != null;
    }

    public static boolean isUnassignedType() {
        return type.length() == 0;
    }

    public static boolean isDefaultType() {
        return is(DEFAULT_TYPE);
    }

    public static boolean isCorporate() {
        return isCorporateType() || isOrganizationType();
    }

    public static boolean isFirmTyped() {
        return isOuterOrgType() || isOrganizationType() || isCorporateType();
    }

    public static boolean hasInnerOrg() {
        return isInnerOrgMode() || isRvsType();
    }

    public static boolean isCommunityEdition() {
        return isInnerComType() || isOuterComType();
    }

    public static boolean isCommunityMode() {
        return mode.equals("community");
    }

    public static boolean isInnerOrgMode() {
        return mode.equals("innerorg");
    }

    public static boolean isOrgMode() {
        return mode.equals("org");
    }

    public static boolean isSocietyMode() {
        return mode.equals("society");
    }

    public static boolean isOwnerPriorityMode() {
        return mode.equals("owner");
    }

    public static boolean isBranchType() {
        return is("branch");
    }

    public static boolean isCargoType() {
        return is("cargo");
    }

    public static boolean isCompromType() {
        return is("komprom");
    }

    public static boolean isCorporateType() {
        return is("corporate");
    }

    public static boolean isDebtType() {
        return is("debt");
    }

    public static boolean isDebtsType() {
        return is("debts");
    }

    public static boolean isDolgiType() {
        return is("dolgi");
    }

    public static boolean isEquipmentType() {
        return is("equipment");
    }

    public static boolean isFreightMarketType() {
        return is("freightmarket");
    }

    public static boolean isGrainBoardType() {
        return is("grainboard");
    }

    public static boolean isGrainExchangeType() {
        return is("grainexchange");
    }

    public static boolean isGrainMarketType() {
        return is("grainmarket");
    }

    public static boolean isGrainType() {
        return is("grain");
    }

    public static boolean isGruzyType() {
        return is("gruzy");
    }

    public static boolean isIndustrialPropertyType() {
        return is("industrialproperty");
    }

    public static boolean isInnerComType() {
        return is("innercom");
    }

    public static boolean isMetalType() {
        return is("metal");
    }

    public static boolean isMinorType() {
        return is("minor");
    }

    public static boolean isOrganizationType() {
        return is("organization");
    }

    public static boolean isOuterComType() {
        return is("outercom");
    }

    public static boolean isOuterOrgType() {
        return is("outerorg");
    }

    public static boolean isPdoType() {
        return is("pdo");
    }

    public static boolean isRulomType() {
        return is("rulom");
    }

    public static boolean isRvsType() {
        return is("rvs");
    }

    public static boolean isSaharType() {
        return is("sahar");
    }

    public static boolean isScrapMarketType() {
        return is("scrapmarket");
    }

    public static boolean isScrapType() {
        return is("scrap");
    }

    public static boolean isSkladyType() {
        return is("sklady");
    }

    public static boolean isSpecialType() {
        return is("special");
    }

    public static boolean isSugarMarketType() {
        return is("sugarmarket");
    }

    public static boolean isSugarType() {
        return is("sugar");
    }

    public static boolean isTehoType() {
        return is("teho");
    }

    public static boolean isTenderMarketType() {
        return is("tendermarket");
    }

    public static boolean isTenderType() {
        return is("tender");
    }

    public static boolean isWarehouseType() {
        return is("warehouse");
    }

    public static boolean isZernoOnlineType() {
        return is("zernoonline");
    }

    public static boolean isZernoTraderType() {
        return is("zernotrader");
    }
}
