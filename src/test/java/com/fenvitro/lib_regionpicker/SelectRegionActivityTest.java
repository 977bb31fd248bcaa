/*
 * Walks the region picker as the profile uses it. Tapping the region row starts
 * SelectRegionActivity with the provinces, and picking one starts a second instance with that
 * province's cities. Picking a city finishes both, writes "province city" to the profile label at
 * once and, after a wait, to UserInfo. A second round checks a municipality, which lists itself as
 * its only city, and the home arrow, which closes only the city screen. Every controller is kept
 * so the screens can be destroyed at the end and checked against RegionSession's activity list.
 */
package com.fenvitro.lib_regionpicker;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvitro.bwc.TestServer;
import com.fenvitro.bwc.api.UserInfo;
import com.fenvitro.bwc.main.MainActivity;
import com.fenvitro.bwc.me.PersonInfoActivity;
import com.fenvitro.bwc.login.StartActivityTest;
import com.fenvitro.bwc.me.PersonInfoActivityTest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 16, and the region row of job 14: province, then city, from the profile. */
@RunWith(RobolectricTestRunner.class)
public class SelectRegionActivityTest {

    @BeforeClass
    public static void server() {
        TestServer.get();
    }

    private final List<ActivityController<SelectRegionActivity>> screens = new ArrayList<>();

    /**
     * setup() drives the activity through create, start and resume. The controller is recorded
     * before the activity is returned so the final loop can destroy it.
     */
    private SelectRegionActivity start(Intent intent) {
        screens.add(Robolectric.buildActivity(SelectRegionActivity.class, intent).setup());
        return screens.get(screens.size() - 1).get();
    }

    private static ListView list(SelectRegionActivity picker) {
        return (ListView) picker.findViewById(R.id.acvitity_select_region_list);
    }

    /** Taps the row of the region named, the header being row 0; returns what the picker started. */
    private static Intent pick(SelectRegionActivity picker, String name) {
        ListView list = list(picker);
        // Starts at 1 because row 0 is the header, and items are Region objects matched by exact
        // name. After the click the header must show the picked name. The returned intent is null
        // when the pick starts nothing, as for a city, and a name not in the list fails the test.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            if (((Region) list.getAdapter().getItem(i)).getName().equals(name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                TextView header = (TextView) picker.findViewById(R.id.header_select_region_text1);
                assertEquals(name, header.getText().toString());
                return shadowOf(picker).getNextStartedActivity();
            }
        }
        throw new AssertionError("no " + name);
    }

    @Test
    public void provinceThenCitySetsProfileRegion() throws Exception {
        TestServer.signIn();
        PersonInfoActivity profile = PersonInfoActivityTest.open(MainActivity.MENU_PERSON_INFO, PersonInfoActivity.class);
        profile.findViewById(com.fenvitro.bwc.R.id.linear_region).performClick();
        SelectRegionActivity provinces = start(shadowOf(profile).getNextStartedActivity());
        // 34 provinces plus the header row.
        assertEquals(34 + 1, list(provinces).getAdapter().getCount());

        SelectRegionActivity cities = start(pick(provinces, "广东省"));
        // 21 cities for the picked province plus the header.
        assertEquals(21 + 1, list(cities).getAdapter().getCount());
        pick(cities, "深圳市");
        // Picking a city closes the province screen too, not just the city screen.
        assertTrue(provinces.isFinishing() && cities.isFinishing());
        assertEquals("广东省 深圳市", PersonInfoActivityTest.text(profile, com.fenvitro.bwc.R.id.text_region));
        // The label is checked at once, while the stored region is only awaited.
        StartActivityTest.until(() -> "广东省 深圳市".equals(UserInfo.getInstance().getRegion()));

        // A municipality is one entry; the home arrow goes back to the provinces.
        profile.findViewById(com.fenvitro.bwc.R.id.linear_region).performClick();
        provinces = start(shadowOf(profile).getNextStartedActivity());
        cities = start(pick(provinces, "北京市"));
        // A municipality lists just itself: one entry plus the header.
        assertEquals(2, list(cities).getAdapter().getCount());
        // The home arrow finishes only the city screen, so the next province is picked from the
        // same province screen.
        shadowOf(cities).clickMenuItem(android.R.id.home);
        assertTrue(cities.isFinishing());
        assertFalse(provinces.isFinishing());
        cities = start(pick(provinces, "上海市"));
        pick(cities, "上海市");
        assertTrue(provinces.isFinishing());
        StartActivityTest.until(() -> "上海市 上海市".equals(UserInfo.getInstance().getRegion()));

        // the finished screens, once destroyed, are let go
        for (ActivityController<SelectRegionActivity> screen : screens) {
            // Once destroyed, each screen, finished or not, must be gone from RegionSession's list
            // of activities.
            screen.destroy();
            assertFalse(RegionSession.getInstance().getActivities().contains(screen.get()));
        }
    }
}
