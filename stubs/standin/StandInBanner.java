package standin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tornerel.ads.core.api.listener.AdError;
import com.tornerel.ads.core.api.utils.ScreenUtil;
import com.tornerel.ads.core.custom.CustomBanner;
import com.tornerel.ads.core.internal.data.model.LineItem;
import com.tornerel.ads.core.internal.utils.NetworkUtil;

/**
 * Stand-in for an ad network's banner adapter, which can't be had here; not a real network. It
 * renders its line item's params.html in a plain view of params.width x params.height dp.
 */
public class StandInBanner extends CustomBanner {
  private TextView adView;

  public StandInBanner(Context context, LineItem lineItem) {
    super(context, lineItem);
  }

  @Override
  protected void onLoad() {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (!NetworkUtil.isConnected(context)) {
          notifyFailed(AdError.NETWORK_ERROR());
        } else if (getHtml().isEmpty()) {
          notifyFailed(AdError.INTERNAL_ERROR().innerMessage("No html"));
        } else {
          adView = new TextView(context);
          adView.setText(Html.fromHtml(getHtml(), Html.FROM_HTML_MODE_LEGACY));
          adView.setLayoutParams(new FrameLayout.LayoutParams(getWidth(), getHeight()));
          adView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
              notifyShown();
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
            }
          });
          adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              notifyClicked();
            }
          });
          notifyLoaded();
        }
      }
    });
  }

  @Override
  public View getAdView() {
    return adView;
  }

  @Override
  public String getHtml() {
    return lineItem.getParams().optString("html");
  }

  @Override
  public int getWidth() {
    return ScreenUtil.dp2px(context, lineItem.getParams().optInt("width"));
  }

  @Override
  public int getHeight() {
    return ScreenUtil.dp2px(context, lineItem.getParams().optInt("height"));
  }
}
