package app.adapter;

/** Type of MarkListPanel's panel-helper slot; the panel keeps its state in its own fields (type reference only). */
public class MarkPanelHelper {
}
