package kz.quanolia.configurator;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The resource package that aapt builds is the one Robolectric loads. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

    @Test
    @Config(qualifiers = "ru")
    public void russianIsTheDefaultLanguage() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals("Сохранено: /x", ctx.getString(R.string.files_saved_path, "/x"));
    }

    @Test
    @Config(qualifiers = "en")
    public void englishHasItsOwnText() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals("Saved: /x", ctx.getString(R.string.files_saved_path, "/x"));
    }
}
