/*
 * Robolectric tests of the app detail screen and the EULA, comment and share screens it opens,
 * plus direct checks of NetworkManager calls and of DetailView's row layout. Most tests reach the
 * detail screen as a user would: rowIntent searches the test store and keeps the intent the first
 * result row starts, openDetail builds the screen from it and waits for its rows, and clickRow
 * finds a row by item id and returns what it started. Tests that rate or comment first install the
 * app through install(), since rating needs an installed app, and undo server and provider changes
 * with forget() in finally. Load failures are caused by removing the user's session from the store
 * or setting the session lifetime negative.
 */
package com.alvonor.mobile.appstore.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alvonor.mobile.appstore.App;
import com.alvonor.mobile.appstore.Author;
import com.alvonor.mobile.appstore.Comment;
import com.alvonor.mobile.appstore.GeneralUtil;
import com.alvonor.mobile.appstore.R;
import com.alvonor.mobile.appstore.TestSupport;
import com.alvonor.mobile.appstore.network.NetworkManager;
import com.alvonor.mobile.appstore.provider.AppContentProvider;
import com.alvonor.mobile.appstore.service.AppService;
import com.alvonor.mobile.appstore.view.CommentItemView;
import com.alvonor.mobile.appstore.view.DetailView;
import com.alvonor.mobile.appstore.view.ItemInfoView;
import com.alvonor.mobile.appstore.view.util.AppListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import store.StoreServer;

/** The detail screen, its comments, rating, EULA and share rows, as a list row opens them. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    @Rule
    public final TestRule testHost = TestSupport.host();

    /** Searches the store for the word and returns the intent with which the first row opens its detail. */
    private static Intent rowIntent(String word) {
        TestSupport.store();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra("value", word)).setup().get();
        ListView list = (ListView) search.findViewById(R.id.search_list);
        // The search list always has its adapter wrapped here, so the cast unwraps it directly.
        AppListAdapter found = (AppListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // The detail intent carries the row's bitmap, so the first row's icon must be loaded
        // before the click.
        TestSupport.waitUntil(() -> found.getCount() > 0 && found.getDatas().get(0).img != null);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Unlike started(), this takes the first started intent without checking its target.
        return shadowOf(search).getNextStartedActivity();
    }

    private static AppDetailActivity openDetail(String word) {
        AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, rowIntent(word)).setup().get();
        // The rows adapter is set only once the detail load has finished.
        TestSupport.waitUntil(() -> rows(detail).getAdapter() != null);
        return detail;
    }

    private static ListView rows(AppDetailActivity detail) {
        // The DetailView's first child is the list of detail rows.
        return (ListView) ((DetailView) detail.findViewById(R.id.center_app_detail)).getChildAt(0);
    }

    private static String text(ListView list, int position) {
        // Only for positions whose row view is a TextView.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    /** Clicks the detail row with the given item id and returns what it started. */
    private static IntentForResult clickRow(AppDetailActivity detail, long id) {
        ListView list = rows(detail);
        ListAdapter a = list.getAdapter();
        // Rows are found by item id, not position, because comment and progress rows shift the
        // positions of the fixed rows.
        for (int i = 0; i < a.getCount(); i++) {
            if (a.getItemId(i) == id) {
                list.performItemClick(a.getView(i, null, list), i, id);
                return shadowOf(detail).getNextStartedActivityForResult();
            }
        }
        throw new AssertionError("no row " + id);
    }

    private static CommentActivity openComments(IntentForResult started) {
        // Fails early if the row started anything other than the comment screen.
        assertEquals(CommentActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(CommentActivity.class, started.intent).setup().get();
    }

    /** The rating and comment header of the comment list. */
    private static View header(CommentActivity comments) {
        ListView list = (ListView) comments.findViewById(R.id.comment_list);
        // Position 0 is the header with the user's rating and comment.
        return list.getAdapter().getView(0, null, list);
    }

    private static void waitLoaded() {
        // Passes once the latest dialog, the loading dialog, has closed.
        TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Rates through the rating dialog that a tap on the header's rating area opens. */
    private static void rate(View header, float stars) {
        header.findViewById(R.id.my_comment_rating_area).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RatingBar) dialog.findViewById(R.id.user_rating_bar)).setRating(stars);
        // The positive button confirms the chosen stars; the wait below lets the dialog close
        // before the header is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> !dialog.isShowing());
    }

    private static float myRating(View header) {
        return ((RatingBar) header.findViewById(R.id.comment_rating_id)).getRating();
    }

    private static EditText myComment(View header) {
        return (EditText) header.findViewById(R.id.my_comment_not_commented);
    }

    /** Drops this user's rating and comments of the app from the stand-in. */
    private static void forget(String pid) {
        // Comments are arrays whose first element is the user id; both changes are made while
        // holding the store's monitor.
        StoreServer.App app = TestSupport.store().find(pid);
        String uid = GeneralUtil.user.getUid();
        synchronized (TestSupport.store()) {
            app.userRates.remove(uid);
            app.comments.removeIf(c -> c[0].equals(uid));
        }
        // Deleting the provider row makes the app no longer installed for later tests.
        AppContentProvider.getInstance(RuntimeEnvironment.getApplication()).deleteApp(pid);
    }

    /** Installs the app as a download and the package-added broadcast do: only its users rate it. */
    private static void install(String pid) {
        PackageInfo info = new PackageInfo();
        info.packageName = TestSupport.store().find(pid).pkg;
        // Registers the package with the shadow package manager so the app counts as installed on
        // the device.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        App app = new App();
        app.setPid(pid);
        app.setFileName(pid + ".apk");
        AppContentProvider provider = AppContentProvider.getInstance(RuntimeEnvironment.getApplication());
        // The returned row id is what the status updates below act on.
        int id = provider.saveOneApp(app);
        // Marks the row downloaded with its file and package, then installed.
        provider.updateDownloadCompleteStatus(id, app.getFileName(), info.packageName, 0);
        provider.updateInstalledCompleteStatus(id);
    }

    @Test
    public void listRowOpensDetailOfTheApp() {
        AppDetailActivity detail = openDetail("sudoku");
        StoreServer.App sudoku = TestSupport.store().find("7");
        ItemInfoView top = (ItemInfoView) detail.findViewById(R.id.top_app_message);
        assertEquals("Sudoku Daily", top.getMAppName().getText().toString());
        ListView list = rows(detail);
        // The sudoku app's detail has 11 rows.
        assertEquals(11, list.getAdapter().getCount());
        // Row 0 includes the download count.
        assertTrue(text(list, 0).contains("" + sudoku.downloads));
        assertEquals(sudoku.desc, text(list, 1));
        assertEquals(detail.getString(R.string.download_user_agreement), text(list, 2));
        // The three newest comments, newest first, fill rows 4 to 6.
        String[] newest = {"Wish it had more levels.", "Best sudoku here.", "Nice and quiet."};
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(4 + i, null, list);
            assertEquals(newest[i], ((TextView) row.findViewById(R.id.comment_content)).getText().toString());
        }
        // Rows 7 and 8 carry the comment and share ids that clickRow looks for.
        assertEquals(DetailView.ENTER_COMMENT_ACTIVITY, list.getAdapter().getItemId(7));
        assertEquals(DetailView.ENTER_SHARE_ACTIVITY, list.getAdapter().getItemId(8));
        // The last row, 10, holds the author's name and web address.
        assertTrue(text(list, 10).contains("Pebble Games") && text(list, 10).contains("http://pebble.example.com"));
    }

    @Test
    public void agreementRowShowsTheAppsEula() {
        AppDetailActivity detail = openDetail("sudoku");
        // The agreement row is found by its id and starts the EULA screen.
        Intent started = clickRow(detail, DetailView.ENTER_AGREEMENT_ACTIVITY).intent;
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, started).setup().get();
        assertEquals("Sudoku Daily is offered by Pebble Games as is, without warranty. You may install it on your "
                + "own devices.\n", ((TextView) eula.findViewById(R.id.content)).getText().toString());
        ItemInfoView top = (ItemInfoView) eula.findViewById(R.id.top_app_message);
        assertEquals("Sudoku Daily", top.getMAppName().getText().toString());
        eula.findViewById(R.id.close_activity).performClick();
        // The close button finishes the EULA screen.
        assertTrue(eula.isFinishing());
    }

    @Test
    public void userRatesFourAndCommentsAndBothComeBack() {
        AppDetailActivity detail = openDetail("notes");
        try {
            // Installed before the comment screen opens, so the rating header is shown.
            install("13");
            IntentForResult started = clickRow(detail, DetailView.ENTER_COMMENT_ACTIVITY);
            CommentActivity comments = openComments(started);
            waitLoaded();
            View header = header(comments);
            rate(header, 4);
            myComment(header).setText("Handy for lists.");
            // Confirming with a changed rating and text finishes the comment screen with a result.
            header.findViewById(R.id.comment_btn_sure).performClick();
            assertTrue(comments.isFinishing());
            // The result is handed back to the detail screen by hand, which then starts AppService
            // to post the review.
            shadowOf(detail).receiveResult(started.intent, shadowOf(comments).getResultCode(),
                    shadowOf(comments).getResultIntent());
            List<Intent> services = shadowOf(detail).getAllStartedServices();
            // The most recently started service is the review post.
            Intent post = services.get(services.size() - 1);
            // Running the service's command sends the review; the success toast below shows it
            // reached the server.
            Robolectric.buildService(AppService.class, post).create().startCommand(0, 1);
            String sent = detail.getString(R.string.sending_comment_success);
            TestSupport.waitUntil(() -> sent.equals(ShadowToast.getTextOfLatestToast()));

            // A new comment screen loads the review from the server, so both values must have been
            // stored.
            CommentActivity again = openComments(clickRow(detail, DetailView.ENTER_COMMENT_ACTIVITY));
            waitLoaded();
            View mine = header(again);
            assertEquals(4f, myRating(mine), 0f);
            assertEquals("Handy for lists.", myComment(mine).getText().toString());
            ListView list = (ListView) again.findViewById(R.id.comment_list);
            // Item 1, the first after the header, is the new comment; its rate comes back as the
            // string "4".
            Comment first = (Comment) list.getAdapter().getItem(1);
            assertEquals("Handy for lists.", first.getContent());
            assertEquals("4", first.getRate());
        } finally {
            forget("13");
        }
    }

    @Test
    public void shareRowSendsTheAppThroughAChooser() {
        AppDetailActivity detail = openDetail("sudoku");
        Intent chooser = clickRow(detail, DetailView.ENTER_SHARE_ACTIVITY).intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(detail.getString(R.string.manage_share_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Sudoku Daily"));
    }

    @Test
    public void authorAndPermissionsComeFromTheStore() throws Exception {
        TestSupport.store();
        // Built but never set up: used only as a Context for the network calls.
        Context ctx = Robolectric.buildActivity(Activity.class).get();
        Author author = (Author) NetworkManager.getAuthorInfo(ctx, "7").get("author");
        assertEquals("Pebble Games", author.getName());
        assertEquals("play@pebble.example.com", author.getEmail());
        HashMap<String, Object> chess = NetworkManager.getPermission(ctx, "9");
        assertEquals("com.example.chess", chess.get("package_name"));
        assertEquals(List.of("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE"),
                chess.get("perm_list"));
        // An app with no permissions gives a null permission list.
        assertNull(NetworkManager.getPermission(ctx, "7").get("perm_list"));
        // An unknown app id gives reqsuccess false.
        assertFalse((Boolean) NetworkManager.getAuthorInfo(ctx, "99").get("reqsuccess"));
    }

    @Test
    public void detailRowsPlaceCommentsAndProgressRows() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // A standalone DetailView, not tied to a loaded app.
        DetailView view = new DetailView(screen);
        ListView list = (ListView) view.getChildAt(0);
        // Zero, a few, and more comments than the row list shows.
        for (int count : new int[] {0, 2, 5}) {
            App app = new App();
            app.setAuthor(new Author());
            ArrayList<Comment> comments = new ArrayList<Comment>();
            for (int i = 0; i < count; i++) {
                Comment c = new Comment();
                c.setContent("comment " + i);
                comments.add(c);
            }
            app.setComment(comments);
            for (boolean progress : new boolean[] {false, true}) {
                view.setApp(app);
                view.setProgressDisplayEnable(progress);
                view.notifyAllToList();
                // Shows at most three comments; for 5 comments with progress, min(5, 3) = 3 and
                // substring(0) keeps "ccc", giving ".p..A.cccCS.."; for 2 without progress
                // substring(1) gives "..A.ccCS..".
                String expected = (progress ? ".p" : "") + "..A." + "ccc".substring(3 - Math.min(count, 3)) + "CS..";
                assertEquals(count + " comments, progress " + progress, expected, shape(list));
            }
        }
    }

    /** A letter a row: A, C, S the agreement, comment and share ids, c a comment, p the progress bar. */
    private static String shape(ListView list) {
        ListAdapter a = list.getAdapter();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < a.getCount(); i++) {
            long id = a.getItemId(i);
            View row = a.getView(i, null, list);
            // Ids are checked before the row's type, so the fixed rows are lettered by id even if
            // their views differ.
            s.append(id == DetailView.ENTER_AGREEMENT_ACTIVITY ? 'A' : id == DetailView.ENTER_COMMENT_ACTIVITY ? 'C'
                    : id == DetailView.ENTER_SHARE_ACTIVITY ? 'S' : row instanceof CommentItemView ? 'c'
                    : row.findViewById(R.id.download_progressbar) instanceof ProgressBar ? 'p' : '.');
        }
        return s.toString();
    }

    @Test
    public void commentIsSentOnlyWhenRatingOrTextChangedAndNeverEmpty() throws Exception {
        AppDetailActivity detail = openDetail("meeting");
        try {
            // Seeds the server with a rating of 3 and a comment before the screen loads them.
            NetworkManager.postRating(detail, "3", 3f);
            NetworkManager.postComment(detail, "3", "Keeps us on time.");
            install("3");
            CommentActivity comments = openComments(clickRow(detail, DetailView.ENTER_COMMENT_ACTIVITY));
            waitLoaded();
            View header = header(comments);
            assertEquals(3f, myRating(header), 0f);
            View sure = header.findViewById(R.id.comment_btn_sure);
            // Pressing confirm with nothing changed must not finish the screen.
            sure.performClick();
            assertFalse("nothing changed", comments.isFinishing());
            // A blank comment with a changed rating is refused with the comment_not_empty toast.
            myComment(header).setText("  ");
            rate(header, 5);
            sure.performClick();
            assertEquals(comments.getString(R.string.comment_not_empty), ShadowToast.getTextOfLatestToast());
            assertFalse("empty comment", comments.isFinishing());

            // Only the rating now differs from the loaded values, so the result carries rate 5 and
            // no comment extra.
            myComment(header).setText("Keeps us on time.");
            sure.performClick();
            Intent result = shadowOf(comments).getResultIntent();
            assertEquals(Activity.RESULT_OK, shadowOf(comments).getResultCode());
            assertEquals(AppService.POST_REVIEW, result.getStringExtra(AppService.CHECK_CMD));
            assertEquals("3", result.getStringExtra(AppService.MYREVIEW_PID));
            assertEquals(5f, result.getFloatExtra(AppService.MYREVIEW_RATE, 0), 0f);
            assertNull(result.getStringExtra(AppService.MYREVIEW_COMMENT));

            // The rating is back to the loaded 3 while the text changed, so the rate extra is -1
            // and only the comment is sent.
            rate(header, 3);
            myComment(header).setText("Shorter meetings.");
            sure.performClick();
            result = shadowOf(comments).getResultIntent();
            assertEquals(-1f, result.getFloatExtra(AppService.MYREVIEW_RATE, 0), 0f);
            assertEquals("Shorter meetings.", result.getStringExtra(AppService.MYREVIEW_COMMENT));
        } finally {
            forget("3");
        }
    }

    /** The retry dialog that a failed load shows (the loading dialogs are alert dialogs too). */
    private static AlertDialog shownRetryDialog() {
        // ProgressDialog is an AlertDialog subclass, so it is excluded to find the retry dialog.
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void failedLoadsOfferRetryWhichLoadsAgain() throws Exception {
        // Taken while the session is valid; the session is removed only afterwards.
        Intent row = rowIntent("tank");
        TestSupport.store().sessions.remove(GeneralUtil.user.getSid());
        AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, row).setup().get();
        AlertDialog retry = shownRetryDialog();
        // The failed load leaves the rows without an adapter.
        assertNull(rows(detail).getAdapter());
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The retry loads again and fills the rows.
        TestSupport.waitUntil(() -> rows(detail).getAdapter() != null);

        try {
            // A rating of 2 on the server, which the header must show once loaded.
            NetworkManager.postRating(detail, "10", 2f);
            install("10");
            // Dropping the session again makes the comment screen's first load fail.
            TestSupport.store().sessions.remove(GeneralUtil.user.getSid());
            CommentActivity comments = openComments(clickRow(detail, DetailView.ENTER_COMMENT_ACTIVITY));
            retry = shownRetryDialog();
            View header = header(comments);
            // After the failed load the header still shows no rating.
            assertEquals(0f, myRating(header), 0f);
            retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The retry loads the stored rating of 2.
            TestSupport.waitUntil(() -> myRating(header) == 2f);
        } finally {
            forget("10");
        }
    }

    @Test
    public void anAppNotInstalledShowsCommentsWithoutTheRatingHeader() {
        AppDetailActivity detail = openDetail("sudoku");
        CommentActivity comments = openComments(clickRow(detail, DetailView.ENTER_COMMENT_ACTIVITY));
        ListView list = (ListView) comments.findViewById(R.id.comment_list);
        // The sudoku app is not installed here, so the six entries have no header row before them.
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 6);
        assertEquals(0, list.getHeaderViewsCount());
    }

    @Test
    public void failedCommentPageIsLoadedAgainOnRetry() {
        AppDetailActivity detail = openDetail("sudoku");
        StoreServer store = TestSupport.store();
        long lifetime = store.sidLifetime;
        // A negative lifetime makes the sessions fail while the comment screen first loads;
        // finally restores the lifetime before the retry.
        store.sidLifetime = -1;
        CommentActivity comments;
        try {
            comments = openComments(clickRow(detail, DetailView.ENTER_COMMENT_ACTIVITY));
            // reduce keeps the last shown ProgressDialog, the comment screen's loading dialog.
            ProgressDialog loading = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
                    .filter(d -> d instanceof ProgressDialog).reduce((a, b) -> b).get();
            TestSupport.waitUntil(() -> !loading.isShowing()); // my review and the first page have failed
        } finally {
            store.sidLifetime = lifetime;
        }
        // The retry runs with the normal lifetime, so the first comment page loads.
        shownRetryDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView list = (ListView) comments.findViewById(R.id.comment_list);
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 6);
    }
}
