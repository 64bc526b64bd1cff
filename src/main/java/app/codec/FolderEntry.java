package app.codec;

import java.util.ArrayList;

/** Запись из индекса files/records/&lt;папка&gt;.json, как её читает RecordSender.readRecord. */
public final class FolderEntry {
    public String folder;
    public String serial;
    public String startedAt;
    public String where;
    public String state;
    public String ended;
    public String meta;
    /** Куски записи: {где лежит — путь или content Uri, байт}. */
    public final ArrayList<String[]> pieces = new ArrayList<>();
}
