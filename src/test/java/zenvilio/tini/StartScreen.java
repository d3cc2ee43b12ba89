/*
 * Starts one app screen by hand and prints what it shows. It resolves the launcher activities,
 * builds the one named by -Dscreen (or the first found) with the services bindable, and delivers
 * the service starts the launch asked for. It then waits for the list's adapter and prints the
 * title, each row's title and the track title.
 */
package zenvilio.tini;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts a screen the way the launcher does, under Robolectric, with the content host running,
 * and prints what it shows. -Dscreen=Audio5983xx picks the screen (the first launcher entry by
 * default).
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
	@Rule
	public final HostRule host = new HostRule();

	@Test
	public void start() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		String screen = System.getProperty("screen");
		// With no property set and no launcher entry, get(0) throws.
		String name = screen != null ? "zenvilio.tini." + screen : launchers.get(0).activityInfo.name;
		Services services = new Services().bindable();
		Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class),
			main.setClassName(RuntimeEnvironment.getApplication(), name)).setup().get();
		// Runs after setup, which is when the launch asks for its service starts.
		services.runAll();
		Services.await(() -> ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter() != null);
		RecyclerView list = activity.findViewById(R.id.recycler);
		System.out.println(activity.getTitle());
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			System.out.println("  " + ((AudioItem) ((AudioListAdapter) list.getAdapter()).getItem(i)).title);
		}
		System.out.println(((TextView) activity.findViewById(R.id.track_title)).getText());
	}
}
