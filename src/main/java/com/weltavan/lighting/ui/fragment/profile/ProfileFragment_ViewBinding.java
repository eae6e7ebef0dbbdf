/*
 * Binds ProfileFragment's views from the layout and routes taps on four of them to its methods:
 * avatar to updateAvatar, log-out button to clickLogOut, sign-up button to signup and pencil image
 * to updateProfile. Each lookup throws when a required view is missing or has the wrong type. The
 * clickable views are kept in their own fields so unbind can detach their listeners. unbind nulls
 * every bound field and throws if called a second time.
 */
package com.weltavan.lighting.ui.fragment.profile;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weltavan.lighting.R;
import com.weltavan.lighting.libs.avatarview.views.AvatarView;
import com.weltavan.lighting.libs.ripple.RippleButton;
import com.weltavan.lighting.ui.base.BaseFragment_ViewBinding;

public class ProfileFragment_ViewBinding extends BaseFragment_ViewBinding {
	private ProfileFragment target;

	private View avatarClickView;
	private View logoutClickView;
	private View signupClickView;
	private View editClickView;

	public ProfileFragment_ViewBinding(final ProfileFragment target, View source) {
		super(target, source);

		this.target = target;

		// Each clickable view is looked up once and then cast, so the same view serves as both
		// field and click target.
		View view = Utils.findRequiredView(source, R.id.img_avatar,
				"field 'avatarView' and method 'updateAvatar'");
		target.avatarView = Utils.castView(view, R.id.img_avatar, "field 'avatarView'",
				AvatarView.class);
		avatarClickView = view;
		// The debouncing listener ignores repeat taps until the main thread re-enables it, so a
		// double tap starts one picker.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.updateAvatar();
			}
		});
		target.img_bg_avatar = Utils.findRequiredViewAsType(source,
				R.id.img_bg_avatar, "field 'img_bg_avatar'", ImageView.class);
		target.recyclerView = Utils.findRequiredViewAsType(source,
				R.id.recycler_list, "field 'recyclerView'", RecyclerView.class);
		target.nameView = Utils.findRequiredViewAsType(source, R.id.txt_name,
				"field 'nameView'", TextView.class);
		// The local view is reused for each clickable lookup, and the per-view fields keep the
		// references unbind needs.
		view = Utils.findRequiredView(source, R.id.btn_log_out,
				"field 'logoutButton' and method 'clickLogOut'");
		target.logoutButton = Utils.castView(view,
				R.id.btn_log_out, "field 'logoutButton'", RippleButton.class);
		logoutClickView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.clickLogOut();
			}
		});
		view = Utils.findRequiredView(source, R.id.btn_signup,
				"field 'signupButton' and method 'signup'");
		target.signupButton = Utils.castView(view,
				R.id.btn_signup, "field 'signupButton'", RippleButton.class);
		signupClickView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.signup();
			}
		});
		target.titleView = Utils.findRequiredViewAsType(source,
				R.id.title_txt, "field 'titleView'", TextView.class);
		target.backImage = Utils.findRequiredViewAsType(source,
				R.id.img_back, "field 'backImage'", ImageView.class);
		view = Utils.findRequiredView(source, R.id.img_pencil,
				"field 'editImage' and method 'updateProfile'");
		target.editImage = Utils.castView(view,
				R.id.img_pencil, "field 'editImage'", ImageView.class);
		editClickView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.updateProfile();
			}
		});
	}

	@Override
	public void unbind() {
		ProfileFragment target = this.target;
		if (target == null) {
			throw new IllegalStateException("Bindings already cleared.");
		} else {
			// target is cleared first, so a later unbind fails at the null check.
			this.target = null;
			target.avatarView = null;
			target.img_bg_avatar = null;
			target.recyclerView = null;
			target.nameView = null;
			target.logoutButton = null;
			target.signupButton = null;
			target.titleView = null;
			target.backImage = null;
			target.editImage = null;
			// Removing the listeners stops the views from reaching the fragment's methods after
			// unbind.
			avatarClickView.setOnClickListener(null);
			avatarClickView = null;
			logoutClickView.setOnClickListener(null);
			logoutClickView = null;
			signupClickView.setOnClickListener(null);
			signupClickView = null;
			editClickView.setOnClickListener(null);
			editClickView = null;
			super.unbind();
		}
	}
}
