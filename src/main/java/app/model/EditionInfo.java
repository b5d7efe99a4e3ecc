package app.model;

import app.sections.SectionSeeder;

/** Name and version of this edition of the app, shown in "About" and used by the updater. */
public class EditionInfo {

    public static String getBrandName() {
        return SectionSeeder.isBrandedApp() ? SectionSeeder.getBrandTitle() : SectionSeeder.getSiteName();
    }

    public static String getDisplayName() {
        return SectionSeeder.getDisplayName();
    }

    public static String getEditionSlug() {
        return SectionSeeder.getSiteSlug();
    }

    public static String getEditionVersion() {
        return SectionSeeder.getVersionCode();
    }
}
