package app.crash;

import java.io.File;
import java.util.Comparator;

/** От старых к новым; при равном времени — по имени (детерминировано). */
public final class FileAgeComparator implements Comparator<File> {
  @Override
  public int compare(File firstFile, File secondFile) {
    // lastModified() is 0 for a missing file, so such files sort first. The name tie-break keeps
    // repeated sorts identical.
    int diff = Long.compare(firstFile.lastModified(), secondFile.lastModified());
    return diff != 0 ? diff : firstFile.getName().compareTo(secondFile.getName());
  }
}
