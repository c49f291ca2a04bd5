package eldeno.noorex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.SoundPool;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import dispatch.DispatchServer;
import eldeno.noorex.activities.MainActivity;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.services.SoundService;

/** What the message, radio and SOS tests share: a logged-in, synced account and a few looks at the screen. */
final class MessagingSupport {
    private MessagingSupport() {
    }

    /**
     * Starts the stand-in (with extra INFO fields and "PREFIX> line" replies when given), logs the
     * one account in and waits until the sync sequence has reached DMPM (the message templates).
     */
    static DriverAccount login(AppHost host, String extraInfo, String... replies) throws Exception {
        DispatchServer server = host.startServer("d1", "p1");
        for (String r : replies) server.reply(r.substring(0, r.indexOf('>')), r.substring(r.indexOf('>') + 1).trim());
        if (extraInfo != null) host.infoWith(extraInfo);
        host.seedAccount("Taxi", "d1", "p1", "127.0.0.1", server.getTcpPort());
        host.launch();
        assertNotNull("the sync sequence reaches the templates", server.awaitLine("DMPM", 20000));
        DriverAccount account = AccountsManager.driverAccountList.get(0);
        assertTrue(host.runUntil(() -> account.isAuth && account.DriverMessagePatternsObject.DriverMessagePatternList.size() > 0, 10000));
        host.run(300);
        return account;
    }

    /** Selects the main screen's tab whose caption starts with the text. */
    static void selectTab(AppHost host, String caption) {
        MainActivity main = host.find(MainActivity.class);
        TabLayout tabs = main.findViewById(R.id.sliding_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            CharSequence text = tabs.getTabAt(i).getText();
            if (text != null && text.toString().startsWith(caption)) {
                tabs.getTabAt(i).select();
                host.pump();
                return;
            }
        }
        throw new AssertionError("no tab " + caption);
    }

    /** The texts of the Messages tab's rows, top first. */
    static List<String> rows(AppHost host) {
        ListView list = host.find(MainActivity.class).findViewById(R.id.MessagesListView);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(R.id.RGM_NICKNAME)).getText().toString());
        }
        return texts;
    }

    /** The captions of the main screen's tabs. */
    static List<String> tabCaptions(AppHost host) {
        TabLayout tabs = host.find(MainActivity.class).findViewById(R.id.sliding_tabs);
        List<String> captions = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) captions.add(String.valueOf(tabs.getTabAt(i).getText()));
        return captions;
    }

    /** The content of the popup window shown last (NotifyService's message and alert popups), or null. */
    static View popup() {
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return w == null || !w.isShowing() ? null : w.getContentView();
    }

    /** Whether the program's sound pool has played this raw sound. */
    static boolean soundPlayed(int rawId) throws Exception {
        Field f = SoundService.class.getDeclaredField("soundPool");
        f.setAccessible(true);
        SoundPool pool = (SoundPool) f.get(null);
        return pool != null && shadowOf(pool).wasResourcePlayed(rawId);
    }

    static boolean isTop(AppHost host, Class<? extends Activity> cls) {
        return cls.isInstance(host.top());
    }
}
