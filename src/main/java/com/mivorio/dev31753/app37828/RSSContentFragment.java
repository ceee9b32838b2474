package com.mivorio.dev31753.app37828;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * One page of the item screen: the title (a link to the item's page in the browser), the date and
 * the item's HTML content, or the linked page itself when it opens in the app.
 */
public class RSSContentFragment extends Fragment {

	/**
	 * The values travel in the arguments Bundle, so a fragment the system recreates gets them
	 * back.
	 */
	public static Fragment newInstance(String title, String link, String content, String date, boolean openLinkInApp) {
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("link", link);
		args.putString("content", content);
		args.putString("date", date);
		args.putBoolean("openLinkInApp", openLinkInApp);
		RSSContentFragment fragment = new RSSContentFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.rss_content_page, container, false);
		Bundle args = getArguments();
		final String link = args.getString("link");
		TextView title = view.findViewById(R.id.rss_content_title);
		title.setText(args.getString("title"));
		((TextView) view.findViewById(R.id.rss_content_date)).setText(args.getString("date"));
		// The title opens the link only when there is one. With no app to open it, a toast shows
		// instead of a crash.
		if (link != null && !link.equals("")) {
			title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						UrlUtils.openUrl(v.getContext(), link);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(v.getContext(), R.string.error_loading_url, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		WebView web = view.findViewById(R.id.rss_content_web);
		// The linked page loads only when asked for and when the link is non-empty; otherwise the
		// item's stored HTML is shown.
		if (args.getBoolean("openLinkInApp") && link != null && !link.equals("")) {
			web.loadUrl(link);
		} else {
			// the link as base lets the content's relative images and links resolve
			web.loadDataWithBaseURL(link, args.getString("content"), "text/html", "utf-8", null);
		}
		return view;
	}
}
