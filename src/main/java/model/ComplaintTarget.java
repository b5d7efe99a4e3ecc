package model;

/** Something a complaint can be made about: it names the user the complaint concerns. */
public interface ComplaintTarget {
    int getUserId();
}
