package adapter;

/** Type of MarkListPanel's summary slot (type reference only; the panel computes its counts itself). */
public class MarkSummary {
}
