/*
 * Immutable result of a note-text check: a validity flag, a reason, the resulting text and a
 * length, each set once by the constructor.
 */
package app.protocol;

/** Итог проверки текста заметки (ReportExporter.normalizeText). */
public final class NoteCheck {

    public final boolean valid;
    public final String reason;
    public final String text;
    public final int length;

    public NoteCheck(boolean valid, String reason, String text, int length) {
        this.valid = valid;
        this.reason = reason;
        this.text = text;
        this.length = length;
    }
}
