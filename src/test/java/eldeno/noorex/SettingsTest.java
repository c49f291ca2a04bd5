package eldeno.noorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.support.design.widget.TabLayout;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import eldeno.noorex.activities.MainActivity;
import eldeno.noorex.activities.PropertiesActivity;
import eldeno.noorex.models.MapType;

/** Settings changed in PropertiesActivity are saved and in force after a restart. */
@RunWith(AppTestRunner.class)
public class SettingsTest {
    private AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void savedSettingsComeBackAndTakeEffectAfterARestart() {
        host.seedAccount("Taxi", "d1", "p1", "127.0.0.1", 1);
        MainActivity main = (MainActivity) host.launch();
        assertTrue(tabs(main).contains(host.app.getString(R.string.map)));
        PropertiesActivity properties = openProperties(main);
        ((CheckBox) properties.findViewById(R.id.isScreenRotate)).setChecked(false);
        ((CheckBox) properties.findViewById(R.id.isShowOverlayTaximeter)).setChecked(true);
        properties.findViewById(R.id.MapType0).performClick();
        properties.findViewById(R.id.PropButtonFontGeoP).performClick();
        ((Spinner) properties.findViewById(R.id.PSpinnerSndMsgIn)).setSelection(3);
        properties.findViewById(R.id.PropButtonSave).performClick();
        host.pump();
        assertTrue(host.top() == main);

        restart();
        main = (MainActivity) host.launch();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        assertFalse("no map tab with map type 'none'", tabs(main).contains(host.app.getString(R.string.map)));
        properties = openProperties(main);
        assertFalse(((CheckBox) properties.findViewById(R.id.isScreenRotate)).isChecked());
        assertTrue(((CheckBox) properties.findViewById(R.id.isShowOverlayTaximeter)).isChecked());
        assertTrue(((RadioButton) properties.findViewById(R.id.MapType0)).isChecked());
        assertEquals("16", ((TextView) properties.findViewById(R.id.PropFontGeo)).getText().toString());
        assertEquals(3, ((Spinner) properties.findViewById(R.id.PSpinnerSndMsgIn)).getSelectedItemPosition());
    }

    @Test
    public void fontSizesStopAtTheirFloorAndCancelKeepsTheSavedSettings() {
        host.seedAccount("Taxi", "d1", "p1", "127.0.0.1", 1);
        MainActivity main = (MainActivity) host.launch();
        PropertiesActivity properties = openProperties(main);
        for (int i = 0; i < 20; i++) {
            properties.findViewById(R.id.PropButtonFontGeoM).performClick();
            properties.findViewById(R.id.PropButtonFontPriceM).performClick();
        }
        assertEquals("4", ((TextView) properties.findViewById(R.id.PropFontGeo)).getText().toString());
        assertEquals("10", ((TextView) properties.findViewById(R.id.PropFontPrice)).getText().toString());
        properties.findViewById(R.id.MapType0).performClick();
        properties.findViewById(R.id.PropButtonCancel).performClick();
        host.pump();

        properties = openProperties(main);
        assertEquals("15", ((TextView) properties.findViewById(R.id.PropFontGeo)).getText().toString());
        assertTrue(((RadioButton) properties.findViewById(R.id.MapType1)).isChecked());
    }

    private PropertiesActivity openProperties(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.menu_main_activity_properties);
        host.pump();
        assertTrue(host.top() instanceof PropertiesActivity);
        return (PropertiesActivity) host.top();
    }

    /** Exit from the main menu, then a new process: its settings come only from what was saved. */
    private void restart() {
        shadowOf(host.find(MainActivity.class)).clickMenuItem(R.id.menu_main_activity_exit);
        host.pump();
        assertNotNull(host.exitStatus);
        host.close();
        LocalSettings.mapType = MapType.OPENSTREETMAP;
        LocalSettings.PropFontGeo = 15;
        LocalSettings.isShowOverlayTaximeter = false;
        LocalSettings.sndSetIdByName("SndMsgIn", 0);
        host = new AppHost();
    }

    private static List<String> tabs(MainActivity main) {
        TabLayout tabs = main.findViewById(R.id.sliding_tabs);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) names.add(String.valueOf(tabs.getTabAt(i).getText()));
        return names;
    }
}
