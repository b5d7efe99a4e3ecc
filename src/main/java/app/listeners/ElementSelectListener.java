package app.listeners;

import app.model.Element;

/**
 * Callback of a screen part that hands an element (or an action code with a null element) to its host.
 * Hosts override one of onElementSelected, onSelected or openPage; a call to any of them reaches the
 * overridden one (openElement and onElementAction are other names of onElementSelected).
 */
public abstract class ElementSelectListener {

    // calls in flight through the forwarding chain; stops the loop when no method is overridden
    private int hops = 0;

    public void onElementSelected(Element element, int action) {
        forward(1, element, action);
    }

    public void onSelected(Element element, int action) {
        forward(2, element, action);
    }

    public void openPage(Element element, int action) {
        forward(0, element, action);
    }

    public void openElement(Element element, int action) {
        onElementSelected(element, action);
    }

    public void onElementAction(Element element, int action) {
        onElementSelected(element, action);
    }

    private void forward(int next, Element element, int action) {
        if (hops >= 3) {
            return;
        }
        hops++;
        try {
            switch (next) {
                case 0:
                    onElementSelected(element, action);
                    break;
                case 1:
                    onSelected(element, action);
                    break;
                default:
                    openPage(element, action);
                    break;
            }
        } finally {
            hops--;
        }
    }
}
