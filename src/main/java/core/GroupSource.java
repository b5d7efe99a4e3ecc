package core;

import java.util.Collection;

import app.model.Element;

/** Supplies the groups of the current firm for the side menu. */
public interface GroupSource {
    Collection<Element> getGroups();
}
