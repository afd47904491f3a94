package com.norsavel.android.nursingtimer;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's built-in ShadowTabHost / ShadowTabActivity / ShadowActivityGroup fake the tab
 * widget and never start a tab's Intent, and the real LocalActivityManager cannot launch
 * activities under Robolectric (ActivityThread.startActivityNow fails). These shadows, listed in
 * robolectric.properties (shadows=...), put the real TabHost back and start each tab's activity
 * through Robolectric's ActivityController (create/start/postCreate/resume, not visible: its decor
 * view is embedded in the tab content, as on a device), and hand each child's saved state back when
 * the parent is recreated.
 */
public final class RealTabShadows {
	private RealTabShadows() {}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {}

	@Implements(LocalActivityManager.class)
	public static class ControllerLocalActivityManager {
		private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<String, ActivityController<? extends Activity>>();
		private String currentId;
		private Bundle states;
		@RealObject private LocalActivityManager realManager;

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			ActivityController<? extends Activity> c = children.get(id);
			if (c == null) {
				try {
					Class<? extends Activity> cls =
							Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
					c = Robolectric.buildActivity(cls, intent);
					// as on a device: the child's window is contained in the parent's (no own title bar)
					Activity parent = ReflectionHelpers.getField(realManager, "mParent");
					c.get().getWindow().setContainer(parent.getWindow());
					// as on a device: a recreated child gets back the state it saved
					Bundle saved = states == null ? null : states.getBundle(id);
					c.create(saved).start();
					if (saved != null) c.restoreInstanceState(saved);
					c.postCreate(saved).resume();
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
				children.put(id, c);
			} else if (!id.equals(currentId)) {
				c.resume();
			}
			if (currentId != null && !currentId.equals(id)) {
				children.get(currentId).pause();
			}
			currentId = id;
			return c.get().getWindow();
		}

		@Implementation
		protected void dispatchCreate(Bundle state) {
			states = state;
		}

		@Implementation
		protected Bundle saveInstanceState() {
			Bundle state = new Bundle();
			for (Map.Entry<String, ActivityController<? extends Activity>> e : children.entrySet()) {
				Bundle child = new Bundle();
				e.getValue().saveInstanceState(child);
				state.putBundle(e.getKey(), child);
			}
			return state;
		}

		@Implementation
		protected Activity getActivity(String id) {
			ActivityController<? extends Activity> c = children.get(id);
			return c == null ? null : c.get();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return currentId == null ? null : getActivity(currentId);
		}

		@Implementation
		protected String getCurrentId() {
			return currentId;
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			if (currentId != null) children.get(currentId).pause();
		}

		@Implementation
		protected void dispatchResume() {
			if (currentId != null) children.get(currentId).resume();
		}

		@Implementation
		protected void dispatchStop() {
			for (ActivityController<? extends Activity> c : children.values()) c.stop();
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends Activity> c : children.values()) c.destroy();
			children.clear();
			currentId = null;
		}
	}
}
