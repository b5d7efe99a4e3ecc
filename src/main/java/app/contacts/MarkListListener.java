package app.contacts;

/** Type of the marks panel's listener field (the panel keeps one; no calls are made through it yet). */
interface MarkListListener {
}
