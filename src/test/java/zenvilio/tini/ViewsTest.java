/*
 * Measures the app's custom views on their own under Robolectric. It checks AspectRatioImageView
 * against a reference ancestor, with and without one, DetachingRecyclerView as it leaves its
 * parent, and MaxTextureSizeLinearLayout drawing on software and hardware canvases. It also checks
 * the Glide module declared in the manifest. Each view is built in code, with attributes from
 * buildAttributeSet.
 */
package zenvilio.tini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * A fixed-size spec, so any shrinking comes from the view's own rules.
	 */
	private static int exactly(int size) {
		return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
	}

	/**
	 * Every aspect-ratio view shows a 100×50 bitmap, a 2:1 drawable, so a width w gives a height
	 * of w/2.
	 */
	private AspectRatioImageView showing100By50(AttributeSet attrs) {
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		view.setImageDrawable(new BitmapDrawable(activity.getResources(),
			Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
		return view;
	}

	@Test
	public void aspectRatioImageViewFitsItsDrawableWithinTheReferenceShare() {
		FrameLayout reference = new FrameLayout(activity);
		reference.setId(android.R.id.widget_frame);
		reference.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
		AttributeSet attrs = Robolectric.buildAttributeSet()
			.addAttribute(R.attr.adjust, "width|height")
			.addAttribute(R.attr.referenceView, "@android:id/widget_frame")
			.addAttribute(R.attr.widthRatio, "0.5")
			.addAttribute(R.attr.heightRatio, "1.0")
			.build();
		AspectRatioImageView view = showing100By50(attrs);
		reference.addView(view);

		// The 1000 px offer is beyond both limits: width 0.5 × 400 = 200 and height 1.0 × 300 =
		// 300. At 2:1, 200 wide needs only 100 high, so the width limit is the one that binds.
		view.measure(exactly(1000), exactly(1000));

		// limited to half the reference's 400 px width: 200 wide, so 100 high
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	}

	@Test
	public void aspectRatioImageViewAdjustingWidthDerivesTheHeight() {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width").build();
		AspectRatioImageView view = showing100By50(attrs);

		// Only width is adjusted, so the fixed 300 gives 300 × 50/100 = 150 high.
		view.measure(exactly(300), exactly(1000));

		assertEquals(150, view.getMeasuredHeight());

		// a width left open, as a scrolling parent gives, measures the drawable as it is
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), exactly(1000));
		// 50 is the bitmap's own height.
		assertEquals(50, view.getMeasuredHeight());
	}

	@Test
	public void aspectRatioImageViewWithoutItsReferenceAncestorMeasuresInAWindow() {
		AttributeSet attrs = Robolectric.buildAttributeSet()
			.addAttribute(R.attr.adjust, "width")
			.addAttribute(R.attr.referenceView, "@android:id/widget_frame")
			.addAttribute(R.attr.widthRatio, "0.5")
			.build();
		AspectRatioImageView view = showing100By50(attrs);
		// No ancestor carries widget_frame, only the activity window; the expected 150 matches the
		// width-only case, so the 0.5 ratio is not applied.
		activity.setContentView(view);

		view.measure(exactly(300), exactly(1000));

		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void detachingRecyclerViewDropsItsAdapterOnDetach() {
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);
		DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
				return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			}

			@Override
			public int getItemCount() {
				return 3;
			}
		});
		root.addView(recycler);
		assertNotNull(recycler.getAdapter());

		// Removing it from its attached parent is what must clear the adapter.
		root.removeView(recycler);

		assertNull(recycler.getAdapter());
	}

	@Test
	public void maxTextureSizeLayoutRecordsOnlyAHardwareCanvas() {
		// TextureSize's fields are static and shared by every test, so they are zeroed first; a
		// software bitmap canvas must leave them at 0.
		TextureSize.maxWidth = TextureSize.maxHeight = 0;
		MaxTextureSizeLinearLayout software = new MaxTextureSizeLinearLayout(activity, null);
		software.onDraw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
		assertEquals(0, TextureSize.maxWidth);

		MaxTextureSizeLinearLayout hardware = new MaxTextureSizeLinearLayout(activity, null);
		// A Canvas that reports hardware acceleration and a 4096×2048 bitmap limit; the layout
		// copies those limits into TextureSize.
		hardware.onDraw(new Canvas() {
			@Override
			public boolean isHardwareAccelerated() {
				return true;
			}

			@Override
			public int getMaximumBitmapWidth() {
				return 4096;
			}

			@Override
			public int getMaximumBitmapHeight() {
				return 2048;
			}
		});
		assertEquals(4096, TextureSize.maxWidth);
		assertEquals(2048, TextureSize.maxHeight);
	}

	@Test
	public void glideConfigurationIsReadFromTheManifestAndAsksForArgb8888() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// ManifestParser reads GlideModule classes from the manifest's meta-data, and exactly one
		// must be declared.
		List<GlideModule> modules = new ManifestParser(context).parse();
		assertEquals(1, modules.size());
		GlideBuilder builder = new GlideBuilder(context);
		modules.get(0).applyOptions(context, builder);
		// decodeFormat is a private field, so the value applyOptions set is read by reflection.
		Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
		format.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
	}
}
