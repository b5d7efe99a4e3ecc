// Stand-in for the app's backend (test/start-command code, never part of the app): the small geographic
// directory behind module=geo (regions of a country, parts of a region, cities), as id/parent/name rows.
package talvovan.server;

import java.util.ArrayList;
import java.util.List;

/** Regions, region parts (provinces) and cities the registration form chooses from. */
final class Geo {

    private Geo() {
    }

    // {id, parent id, name}; countries are the ids of the app's own country list (2 Russia, 3 Kazakhstan, 23 Belarus)
    private static final String[][] REGIONS = {
            {"77", "2", "Центральный федеральный округ"},
            {"78", "2", "Северо-Западный федеральный округ"},
            {"79", "2", "Приволжский федеральный округ"},
            {"301", "3", "Алматинская область"},
            {"302", "3", "Акмолинская область"},
            {"2301", "23", "Минская область"},
            {"2302", "23", "Гомельская область"},
    };

    private static final String[][] PROVINCES = {
            {"7701", "77", "Москва"},
            {"7702", "77", "Московская область"},
            {"7703", "77", "Тверская область"},
            {"7801", "78", "Санкт-Петербург"},
            {"7802", "78", "Ленинградская область"},
            {"7901", "79", "Нижегородская область"},
            {"7902", "79", "Республика Татарстан"},
    };

    private static final String[][] CITIES = {
            {"770101", "7701", "Москва"},
            {"770201", "7702", "Подольск"},
            {"770202", "7702", "Химки"},
            {"770301", "7703", "Тверь"},
            {"780101", "7801", "Санкт-Петербург"},
            {"780201", "7802", "Гатчина"},
            {"790101", "7901", "Нижний Новгород"},
            {"790201", "7902", "Казань"},
            {"30101", "301", "Алматы"},
            {"30201", "302", "Кокшетау"},
            {"230101", "2301", "Минск"},
            {"230201", "2302", "Гомель"},
    };

    /** {id, name} rows under parent: items "regions" (parent = country), "provinces" (region), "cities" (region or part). */
    static List<String[]> children(String items, int parent) {
        String[][] table;
        switch (items) {
            case "regions":
                table = REGIONS;
                break;
            case "provinces":
                table = PROVINCES;
                break;
            case "cities":
                table = CITIES;
                break;
            default:
                return new ArrayList<String[]>();
        }
        List<String[]> out = new ArrayList<String[]>();
        String p = String.valueOf(parent);
        for (String[] row : table) {
            if (row[1].equals(p)) {
                out.add(new String[]{row[0], row[2]});
            }
        }
        if (out.isEmpty() && items.equals("cities")) {
            // a region without parts: the cities of all its parts
            for (String[] part : PROVINCES) {
                if (part[1].equals(p)) {
                    out.addAll(children("cities", Integer.parseInt(part[0])));
                }
            }
        }
        return out;
    }
}
