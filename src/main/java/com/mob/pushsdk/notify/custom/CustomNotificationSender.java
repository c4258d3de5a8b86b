/*
 * Wraps another NotificationNotifier and may swap the builder's content view for a custom
 * RemoteViews layout before handing it on. notify requests the app name and ApplicationInfo, then
 * in the responder applies the custom style. It forwards to the delegate whether or not styling
 * succeeded, so a failed or skipped style still yields the delegate's normal notification.
 * StyleFactory maps the message's custom style type to a renderer. BaseStyle.render fills the
 * shared title, content and background first, and each subclass then adds its own icons, large
 * image or button.
 */
package com.mob.pushsdk.notify.custom;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.mob.MobSDK;
import com.mob.pushsdk.MobPushNotifyMessage;
import com.mob.pushsdk.bury.BuryReporter;
import com.mob.pushsdk.config.PushConfig;
import com.mob.pushsdk.core.log.ErrorLogger;
import com.mob.pushsdk.report.MessageReporter;
import com.mob.pushsdk.utils.ActionIntentFactory;
import com.mob.pushsdk.utils.BitmapScaler;
import com.mob.pushsdk.utils.CallbackDispatcher;
import com.mob.pushsdk.utils.NullChecks;
import com.mob.pushsdk.utils.PendingIntentHelper;
import com.mob.pushsdk.utils.TimeFormatter;
import com.mob.pushsdk.notify.api.NotificationConfig;
import com.mob.pushsdk.notify.api.NotificationNotifier;
import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.DH;
import com.mob.tools.utils.ResHelper;

import java.util.HashMap;

public class CustomNotificationSender implements NotificationNotifier {

	/**
	 * Notifier that actually posts the notification. It receives the same tag, id, builder and
	 * extras after styling.
	 */
	private NotificationNotifier delegate;
	/**
	 * Renderer picked by the latest applyCustomStyle call that reaches the factory; each such call
	 * overwrites it.
	 */
	private StyleRenderer style;

	public CustomNotificationSender(NotificationNotifier delegate) {
		this.delegate = delegate;
	}

	/**
	 * Both the styling step and the delegate call run inside the responder, in that order. The
	 * outer catch only covers failures while building or sending the request.
	 */
	@Override
	public void notify(final String tag, final int id, final Notification.Builder builder, final Bundle extra) {
		try {
			//基础属性获取
			DH.requester(MobSDK.getContext()).getAppName().getAInfoForPkg(DH.SyncMtd.getPackageName(), 0).request(new DH.DHResponder() {
				public void onResponse(DH.DHResponse dhResponse) {
					String appName = dhResponse.getAppName();
					ApplicationInfo appInfo = dhResponse.getAInfoForPkg(new int[]{0});// 指定参数列表
					try {
						// Styling errors are logged and recorded through BuryReporter with their
						// message, then delivery continues with the builder as it stands.
						applyCustomStyle(tag, id, builder, extra, appName, appInfo);
					} catch (Throwable throwable) {
						ErrorLogger.getInstance().log(throwable);
						BuryReporter.getInstance().addLog(2, "custom error:"+throwable.getMessage());
					}
					try {
						// This runs even when styling threw, so the message is still posted with
						// whatever content the builder already held.
						delegate.notify(tag, id, builder, extra);
					} catch (Exception e) {
						ErrorLogger.getInstance().log(e);
						// A delegate failure is reported to MessageReporter with code 11 and the
						// extras' "msg" message, the same report BasicNotificationSender sends.
						// Errors while reporting are only logged.
						try {
							MobPushNotifyMessage msg = ResHelper
									.forceCast(extra.getSerializable("msg"), null);
							HashMap<String, Object> ext = new HashMap<String, Object>();
							ext.put("msg", "Custom Notify:" + e);
							MessageReporter.getInstance()
									.report(msg, ext, 11);
						} catch (Throwable throwable1) {
							ErrorLogger.getInstance().log(throwable1);
						}
					}
				}
			});
		} catch (Throwable t) {
			ErrorLogger.getInstance().log(t);
		}
	}

	/**
	 * Returns without touching the builder when the extras hold no message, when the message style
	 * is not 4, or when the custom style type is not 1, 2 or 3. Example: style 4 with custom type
	 * 2 builds a LargeIconStyle, while style 4 with type 7 gets the default renderer and leaves
	 * the builder unchanged.
	 */
	private void applyCustomStyle(String tag, int id, Notification.Builder builder,
	                              Bundle extra, String appName, ApplicationInfo appInfo) throws Throwable {
		//获取内容
		MobPushNotifyMessage messageEntity = (MobPushNotifyMessage) extra.get("msg");
		if (NullChecks.isNull(messageEntity)) {
			return;
		}
		// Only style 4 goes on to custom rendering. Every other style reaches the delegate without
		// changes from this class.
		if (4 != messageEntity.getStyle()) {
			return;
		}
		style = StyleFactory.createStyle(messageEntity.getCustomStyleType(), appName, appInfo);
		// Identity check against the one shared NoneStyle instance, which the factory returns for
		// every unknown type. Rendering it would only give null.
		if (StyleFactory.defaultStyle == style) {
			return;
		}
		RemoteViews contentView = style.render(tag, id, messageEntity);
		if (NullChecks.isNotNull(contentView)) {
			// setCustomContentView exists only from API 24 (N); older releases take the custom
			// view through setContent.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				builder.setCustomContentView(contentView);
			} else {
				builder.setContent(contentView);
			}
		}
	}

	/**
	 * Builds the custom RemoteViews for one message. A null result leaves the builder's content
	 * unchanged.
	 */
	interface StyleRenderer {
		RemoteViews render(String tag, final int notifyId, final MobPushNotifyMessage messageEntity) throws Throwable;
	}

	/**
	 * Template for the concrete layouts. render stores the call's id, tag and style type in fields
	 * before any view is filled, because later steps read them. The button intent carries
	 * notificationId and tag, and SimpleStyle.getFontScale reads styleType while the background is
	 * being filled.
	 */
	private abstract static class BaseStyle implements StyleRenderer {

		protected int notificationId;
		protected String tag;
		protected int styleType;
		protected String appName;
		protected ApplicationInfo appInfo;

		public BaseStyle(String appName, ApplicationInfo appInfo) {
			this.appName = appName;
			this.appInfo = appInfo;
		}

		@Override
		public RemoteViews render(String tag, final int notifyId, final MobPushNotifyMessage messageEntity)
				throws Throwable {
			notificationId = notifyId;
			this.tag = tag;
			styleType = messageEntity.getCustomStyleType();
			Context context = MobSDK.getContext();
			// getLayoutId resolves the layout through the SDK context, and the RemoteViews is
			// bound to that same context's package.
			RemoteViews contentView = new RemoteViews(context.getPackageName(),getLayoutId());
			// The shared title, content and background come first, then the parts specific to each
			// type.
			fillCommonViews(contentView, messageEntity);
			fillViews(contentView, messageEntity);
			return contentView;
		}

		abstract int getLayoutId();

		/**
		 * An empty title or content hides its TextView instead of leaving the layout's placeholder
		 * text. A color such as "#FF0000" recolors the text. A string Color.parseColor rejects
		 * makes it throw IllegalArgumentException, which is only warned, so the text keeps the
		 * layout's color.
		 */
		private void fillCommonViews(RemoteViews views, MobPushNotifyMessage messageEntity)
				throws Throwable {
			if (NullChecks.isNull(views)) {
				return;
			}

			if (NullChecks.isNull(messageEntity)) {
				return;
			}
			//自定义通知栏标题
			Context context = MobSDK.getContext();
			String title = messageEntity.getTitle();
			if (!TextUtils.isEmpty(title)) {
				views.setTextViewText(
						ResHelper.getResId(context, "id", "mobpush_custom_notification_title_tv"), title);
				try {
					String titleColor = messageEntity.getTitleColor();
					if (!TextUtils.isEmpty(titleColor)) {
						views.setTextColor(ResHelper.getResId(context, "id",
								"mobpush_custom_notification_title_tv"), Color.parseColor(titleColor));
					}
				} catch (Throwable throwable) {
					ErrorLogger.getInstance().warn(throwable);
				}
			} else {
				views.setViewVisibility(ResHelper.getResId(context, "id",
						"mobpush_custom_notification_title_tv"), View.GONE);
			}

			//自定义通知内容
			String content = messageEntity.getContent();
			if (!TextUtils.isEmpty(content)) {
				views.setTextViewText(
						ResHelper.getResId(context, "id", "mobpush_custom_notification_content_tv"),
						messageEntity.getContent());
				try {
					String textColor = messageEntity.getTextColor();
					if (!TextUtils.isEmpty(textColor)) {
						views.setTextColor(ResHelper.getResId(context, "id",
								"mobpush_custom_notification_content_tv"), Color.parseColor(textColor));
					}
				} catch (Throwable throwable) {
					ErrorLogger.getInstance().warn(throwable);
				}
			} else {
				views.setViewVisibility(ResHelper.getResId(context, "id",
						"mobpush_custom_notification_content_tv"), View.GONE);
			}

			//自定义通知背景
			fillBackground(views, messageEntity);
		}

		/**
		 * The base hook only rejects null inputs. Subclasses call it first and then add their own
		 * views.
		 */
		protected void fillViews(RemoteViews views, MobPushNotifyMessage messageEntity) throws Throwable {
			if (NullChecks.isNull(views)) {
				return;
			}
			if (NullChecks.isNull(messageEntity)) {
				return;
			}
		}

		/**
		 * Loads the image at the message's background path and scales it by getFontScale. The
		 * scaled bitmap is set when scaling returns one; otherwise the unscaled source is set.
		 * Loading or scaling errors are logged, and whatever bitmap exists at that point is still
		 * passed to the view.
		 */
		void fillBackground(RemoteViews views, MobPushNotifyMessage messageEntity) {
			if (NullChecks.isNull(views)) {
				return;
			}
			if (NullChecks.isNull(messageEntity)) {
				return;
			}
			String backGroundPath = messageEntity.getBackGroundPath();
			if (TextUtils.isEmpty(backGroundPath)) {
				return;
			}
			Bitmap b = null, target = null;
			try {
				b = BitmapHelper.getBitmap(backGroundPath);
				target = BitmapScaler.scale(b,getFontScale());
				if (NullChecks.isNotNull(target)) {
					// The source is recycled only when scaling returned a result, since otherwise
					// the source itself is shown below.
					b.recycle();
				}
			} catch (Throwable t) {
				ErrorLogger.getInstance().log(t);
			}
			views.setImageViewBitmap(ResHelper.getResId(MobSDK.getContext(), "id", "mobpush_notification_bg"), NullChecks.isNotNull(target)?target:b);
		}

		/**
		 * Factor passed to BitmapScaler.scale for the background; the base value 1.0 keeps the
		 * loaded size. Subclasses change it per device.
		 */
		float getFontScale() {
			return 1.0f;
		}
	}

	/**
	 * Maps custom style types 1, 2 and 3 to the simple, large-icon and button renderers and logs
	 * which one was chosen. Each call for those types creates a new renderer; any other type
	 * returns the single shared NoneStyle.
	 */
	private static final class StyleFactory {

		private static final StyleRenderer defaultStyle = new NoneStyle();

		public static StyleRenderer createStyle(int customStyleType, String appName, ApplicationInfo appInfo) {
			StyleRenderer ret;
			switch (customStyleType) {
				case 1:
					ret = new SimpleStyle(appName, appInfo);
					BuryReporter.getInstance().addLog(2, "cust1");
					break;
				case 2:
					ret = new LargeIconStyle(appName, appInfo);
					BuryReporter.getInstance().addLog(2, "cust2");
					break;
				case 3:
					ret = new ButtonStyle(appName, appInfo);
					BuryReporter.getInstance().addLog(2, "cust3");
					break;
				default:
					ret = defaultStyle;
					break;
			}
			return ret;
		}
	}

	/**
	 * Placeholder renderer. applyCustomStyle recognises it by identity and never renders with it.
	 */
	private static final class NoneStyle implements StyleRenderer {

		@Override
		public RemoteViews render(String tag, int notifyId, MobPushNotifyMessage messageEntity) {
			return null;
		}
	}

	/**
	 * Layout with a small icon, app name, timestamp and a hidden large image. LargeIconStyle
	 * builds on it.
	 */
	private static class SimpleStyle extends BaseStyle {

		public SimpleStyle(String appName, ApplicationInfo appInfo) {
			super(appName, appInfo);
		}

		@Override
		protected void fillViews(RemoteViews views, MobPushNotifyMessage messageEntity) throws Throwable {
			super.fillViews(views, messageEntity);
			Context context = MobSDK.getContext();
			//自定义通知小图标
			String smallIconPath = messageEntity.getSmallIconPath();
			String imageUrl = messageEntity.getSmallIconUrl();
			// Target size of 20 dp per side, converted to pixels and used by both decode paths
			// below.
			int smallIconSize = ResHelper.dipToPx(context, 20);
			if (!TextUtils.isEmpty(smallIconPath)) {
				final Bitmap b = BitmapHelper.getBitmapByCompressSize(smallIconPath, smallIconSize, smallIconSize);
				views.setImageViewBitmap(
						ResHelper.getResId(context, "id", "mobpush_custome_small_icon"), b);
			} else if (!TextUtils.isEmpty(imageUrl) && !imageUrl.startsWith("http://") && !imageUrl.startsWith("https://")) {
				// 小图标以资源名给出
				int rawRes = ResHelper.getRawRes(MobSDK.getContext(), imageUrl);
				// A value below 1 means no raw resource has that name, so the name is retried as a
				// bitmap resource.
				if (rawRes < 1) {
					rawRes = ResHelper.getBitmapRes(MobSDK.getContext(), imageUrl);
				}
				Bitmap b;
				try {
					b = BitmapScaler.decode(rawRes, smallIconSize, smallIconSize);
				} catch (Throwable t) {
					b = BitmapFactory.decodeResource(MobSDK.getContext().getResources(), rawRes);
				}
				views.setImageViewBitmap(
						ResHelper.getResId(context, "id", "mobpush_custome_small_icon"), b);
			} else {
				int icon = 0;
				try {
					// PushConfig's small icon wins when it is a valid id (1 or more); otherwise
					// the application icon is used. If appInfo is null, the exception is logged
					// and icon stays 0, which hides the view.
					icon = PushConfig.getSmallIconResId() < 1 ? appInfo.icon : PushConfig.getSmallIconResId();
				} catch (Throwable t) {
					ErrorLogger.getInstance().log(t);
				}
				if (icon > 0) {
					views.setImageViewResource(
							ResHelper.getResId(context, "id", "mobpush_custome_small_icon"), icon);
				} else {
					views.setViewVisibility(ResHelper.getResId(context, "id",
							"mobpush_custome_small_icon"), View.GONE);
				}
			}
			//大图展示部分
			views.setViewVisibility(ResHelper.getResId(MobSDK.getContext(), "id", "mobpush_custom_large_icon"), View.GONE);
			//应用名
			views.setTextViewText(ResHelper.getResId(context, "id", "mobpush_custome_app_name_tv"),appName);
			//时间
			views.setTextViewText(ResHelper.getResId(context, "id", "mobpush_custome_timestamp"), TimeFormatter.format("/"));

			// Without a background image, the root item gets 12 dp horizontal and 8 dp vertical
			// padding. With a background, the layout's own padding is kept.
			try {
				String bg = messageEntity.getBackGroundPath();
				if(TextUtils.isEmpty(bg)) {
					views.setViewPadding(ResHelper.getResId(context, "id", "notification_item_custome_one"), ResHelper.dipToPx(context,12), ResHelper.dipToPx(context,8), ResHelper.dipToPx(context,12), ResHelper.dipToPx(context,8));
				}
			} catch (Throwable throwable) {
				ErrorLogger.getInstance().log(throwable);
			}
		}

		@Override
		int getLayoutId() {
			return ResHelper.getResId(MobSDK.getContext(), "layout", "mobpush_notification_custom_one");
		}

		/**
		 * A positive text scale configured for this style type is returned as is. Otherwise the
		 * device's fontScale is adjusted for the manufacturers named below, and any other
		 * manufacturer gets the base 1.0. If reading the configuration throws, the configured
		 * value is returned, which at that point is not positive.
		 */
		float getFontScale() {
			String manufacturer = CallbackDispatcher.getInstance().getManufacturer();
			float srcScale = PushConfig.getTextScale(styleType);
			if (srcScale > 0) {
				return srcScale;
			}
			try {
				// For this pair, fontScale 1.0 takes the else branch: 1.0 × 0.9 / 3.5 ≈ 0.257. A
				// fontScale of 0.85 gives 0.85 × 1.1 / 3.5 ≈ 0.267.
				if ("oppo".equalsIgnoreCase(manufacturer) || "OnePlus".equalsIgnoreCase(manufacturer)) {
					float fontScaleC = MobSDK.getContext().getResources().getConfiguration().fontScale;
					if (fontScaleC < 1.0f) {
						return fontScaleC * 1.1f / 3.5f;
					} else {
						return fontScaleC * 0.9f / 3.5f;
					}
				} else if ("vivo".equalsIgnoreCase(manufacturer)) {
					float fontScaleC = MobSDK.getContext().getResources().getConfiguration().fontScale;
					if (fontScaleC < 1.0f) {
						return fontScaleC * 1.2f / 4.0f;
					} else {
						return fontScaleC * 1f / 4.0f;
					}
				}
				return super.getFontScale();
			} catch (Throwable throwable) {
				ErrorLogger.getInstance().log(throwable);
			}
			return srcScale;
		}
	}

	/**
	 * Runs all of SimpleStyle first, then shows again the large image view that SimpleStyle hid.
	 * The view stays visible only when the message has an image path; otherwise it is hidden
	 * again.
	 */
	private static final class LargeIconStyle extends SimpleStyle {

		public LargeIconStyle(String appName, ApplicationInfo appInfo) {
			super(appName, appInfo);
		}

		protected void fillViews(RemoteViews views, MobPushNotifyMessage messageEntity) throws Throwable {
			super.fillViews(views, messageEntity);
			int id = ResHelper.getResId(MobSDK.getContext(), "id", "mobpush_custom_large_icon");
			views.setViewVisibility(id, View.VISIBLE);
			//大图展示部分
			String imagePath = messageEntity.getImagePath();
			if (!TextUtils.isEmpty(imagePath)) {
				final Bitmap b = BitmapHelper.getBitmap(imagePath);
				views.setImageViewBitmap(id, b);
			} else {
				views.setViewVisibility(id, View.GONE);
			}
		}
	}

	/**
	 * Layout with an optional large image and one action button. It builds directly on BaseStyle,
	 * so it does no small icon or app name handling.
	 */
	private static final class ButtonStyle extends BaseStyle {

		public ButtonStyle(String appName, ApplicationInfo appInfo) {
			super(appName, appInfo);
		}

		protected void fillViews(RemoteViews views, MobPushNotifyMessage messageEntity) throws Throwable {
			super.fillViews(views, messageEntity);
			if (NullChecks.isNull(views)) {
				return;
			}
			if (NullChecks.isNull(messageEntity)) {
				return;
			}
			//大图展示部分
			if (!TextUtils.isEmpty(messageEntity.getImagePath())) {
				// Visibility is set both ways here because BaseStyle never touches the large image
				// view.
				int id = ResHelper.getResId(MobSDK.getContext(), "id", "mobpush_custom_large_icon");
				views.setViewVisibility(id, View.VISIBLE);
				views.setImageViewBitmap(
						id, BitmapHelper.getBitmap(messageEntity.getImagePath()));
			} else {
				views.setViewVisibility(ResHelper.getResId(MobSDK.getContext(), "id", "mobpush_custom_large_icon"), View.GONE);
			}

			int buttonId = ResHelper.getResId(MobSDK.getContext(), "id",
					"mobpush_notification_button");
			views.setTextViewText(buttonId, messageEntity.getButtonText());
			// Tapping the button sends an "action_mp_btn" intent limited to this app's package. It
			// carries the message plus the id and tag that render stored, so the receiver can tell
			// which notification was tapped.
			Intent btnIntent = ActionIntentFactory.create("action_mp_btn");
			btnIntent.setPackage(MobSDK.getContext().getPackageName());
			btnIntent.putExtra("msg", messageEntity);
			btnIntent.putExtra("notification_id", notificationId);
			btnIntent.putExtra("notification_tag", tag);
			//改变按钮字体颜色
			try {
				String fontColor = messageEntity.getButtonFontColor();
				if (!TextUtils.isEmpty(fontColor)) {
					views.setTextColor(buttonId, Color.parseColor(fontColor));
				}
			} catch (Throwable throwable) {
				ErrorLogger.getInstance().warn(throwable);
			}
			// Each button gets a fresh request code from NotificationConfig.incrementCounter.
			// Intent equality ignores extras, so with a shared code FLAG_UPDATE_CURRENT would
			// overwrite the extras of a PendingIntent an earlier notification still holds.
			views.setOnClickPendingIntent(buttonId, PendingIntentHelper.create(MobSDK.getContext(), NotificationConfig.incrementCounter(), btnIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		}

		@Override
		int getLayoutId() {
			return ResHelper.getResId(MobSDK.getContext(), "layout", "mobpush_notification_custom_three");
		}

		/**
		 * Same scheme as SimpleStyle, but it reads the configured scale for type 3, uses other
		 * factors and puts fontScale 1.0 in the lower branch. With fontScale 1.0 the first pair
		 * gives 1.1 / 3.5 ≈ 0.314 and the next name gives 1.0 / 3.2 = 0.3125. With fontScale 1.3
		 * the next name gives 1.3 / 3.5 ≈ 0.371.
		 */
		float getFontScale() {
			String manufacturer = CallbackDispatcher.getInstance().getManufacturer();
			float srcScale = PushConfig.getTextScale(3);
			if (srcScale > 0) {
				return srcScale;
			}
			try {
				if ("oppo".equalsIgnoreCase(manufacturer) || "OnePlus".equalsIgnoreCase(manufacturer)) {
					float fontScaleC = MobSDK.getContext().getResources().getConfiguration().fontScale;
					if (fontScaleC <= 1.0f) {
						return fontScaleC * 1.1f / 3.5f;
					} else {
						return fontScaleC * 1f / 3.5f;
					}
				} else if ("vivo".equalsIgnoreCase(manufacturer)) {
					float fontScaleC = MobSDK.getContext().getResources().getConfiguration().fontScale;
					if (fontScaleC <= 1.0f) {
						return fontScaleC * 1f / 3.2f;
					} else {
						return fontScaleC * 1f / 3.5f;
					}
				}
				return super.getFontScale();
			} catch (Throwable throwable) {
				ErrorLogger.getInstance().log(throwable);
			}
			return srcScale;
		}
	}
}
