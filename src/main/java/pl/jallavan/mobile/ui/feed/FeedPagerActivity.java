/*
 * Shows every stored feed entry as a swipeable page, ordered by created-at with the latest first,
 * and opens at the entry whose id came in the intent. One cursor, queried once in onCreate, backs
 * the pager adapter for the activity's whole life and is closed in onDestroy.
 */
package pl.jallavan.mobile.ui.feed;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import pl.jallavan.mobile.R;
import pl.jallavan.mobile.persistence.provider.FeedContentDescriptor.FeedEntry;

/**
 * Pages through the stored feed entries, opened at the entry of the FEED_ENTRY_ID extra.
 */
public class FeedPagerActivity extends SherlockActivity {

    private Cursor cursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feed_pager);

        cursor = getContentResolver().query(FeedEntry.CONTENT_URI, FeedEntry.projection, null,
                null, FeedEntry.Cols.CREATED_AT + " DESC");
        final int title = cursor.getColumnIndex(FeedEntry.Cols.TITLE);
        final int body = cursor.getColumnIndex(FeedEntry.Cols.BODY);

        ViewPager pager = (ViewPager) findViewById(R.id.feed_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return cursor.getCount();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as the key, so a page matches its
                // key only by identity.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = getLayoutInflater().inflate(R.layout.feed_entry, container, false);
                // The shared cursor is moved to this page's row before reading, since the search
                // loop below and other pages also move it.
                cursor.moveToPosition(position);
                ((TextView) page.findViewById(R.id.feed_title)).setText(cursor.getString(title));
                ((TextView) page.findViewById(R.id.feed_body)).setText(cursor.getString(body));
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });

        // Without the extra the id is -1. The search below matches it only if a row has that id;
        // otherwise the pager stays at page 0.
        long id = getIntent().getLongExtra("pl.jallavan.impwarNissan.extra.FEED_ENTRY_ID", -1);
        int idColumn = cursor.getColumnIndex(FeedEntry.Cols.ID);
        // moveToPosition returns false past the last row, which ends the loop. With entries
        // created at 3, 2, 1, sorted latest first, and an extra of 2, the match is at index 1.
        for (int i = 0; cursor.moveToPosition(i); i++) {
            if (cursor.getLong(idColumn) == id) {
                pager.setCurrentItem(i);
            }
        }
    }

    @Override
    protected void onDestroy() {
        cursor.close();
        super.onDestroy();
    }
}
