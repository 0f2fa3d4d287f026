package com.zensavik.vds_phone.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.net.Uri;
import android.widget.RemoteViews;

import com.zendelix.apps.vds_common_library.CommonDefs;
import com.zensavik.vds_phone.R;

public class PanicWidget extends AppWidgetProvider {
	private static final String TAG = "PanicWidget";
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		for (int i : appWidgetIds) {
			// Each widget id is the request code and the "panic:" data keeps it apart from the presence
			// widget's buttons (same action and component), so every widget gets its own PendingIntent;
			// FLAG_UPDATE_CURRENT replaces the extras of an existing one instead of keeping stale
			// ones.
			PendingIntent sosPending = PendingIntent.getService(context,
					i, CommonDefs.getBaseIntent(CommonDefs.CMD_VDS_GET_SOS).setData(Uri.parse("panic:" + i)),
					PendingIntent.FLAG_UPDATE_CURRENT);
			
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.panicwidget);
			views.setOnClickPendingIntent(R.id.sos_image, sosPending);
			
			appWidgetManager.updateAppWidget(i, views);
		}
	}
}
