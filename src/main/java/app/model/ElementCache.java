package app.model;

/** Whether an element is held in the element registry (loaded in memory). */
public class ElementCache {

    public static boolean contains(Element element) {
        if (element == null) {
            return false;
        }
        return ElementFactory.forType(element.getType()).findById(element.getId()) == element;
    }
}
