// The app's start here, where Robolectric is the phone: run it by name (mvn -q test -Dtest=StartApp).
// It does the phone's part only: it starts the stand-in site, lets every stream and voice prompt
// play for a set time, launches the main menu from the launcher intent, creates the service that
// the menu starts, opens the screen the menu starts, and saves a picture of each screen to target/.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import it.caldatia.findthatsong.ActMainMenu;
import it.caldatia.findthatsong.WorkManager;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		SongSite site = SongSite.start();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(30000, 500));
		Activity menu = Robolectric.buildActivity(ActMainMenu.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		Robolectric.buildService(WorkManager.class, shadowOf(menu).getNextStartedService()).create().startCommand(0, 1);
		save(menu, "target/screen-menu.png");
		Intent next = shadowOf(menu).getNextStartedActivity();
		if (next != null) {
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			save(Robolectric.buildActivity(type, next).setup().get(), "target/screen-top.png");
		}
		System.out.println("The app started; its screens are in target/screen-menu.png and target/screen-top.png");
		site.stop();
	}

	private static void save(Activity activity, String file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
