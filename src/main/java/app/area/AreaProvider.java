package app.area;

import app.sections.SectionSeeder;

/** The server area the app belongs to (the __AREA__ of server urls). */
public class AreaProvider {

    public static String getArea() {
        String area = SectionSeeder.getAreaName();
        return area != null ? area : "";
    }
}
