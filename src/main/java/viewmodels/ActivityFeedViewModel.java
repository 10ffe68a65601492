package viewmodels;

import androidx.lifecycle.ViewModel;

import com.melvovio.app.utils.DbRow;

/**
 * The activity feed's state kept with the activity: the post being reported.
 */
public class ActivityFeedViewModel extends ViewModel {

    private DbRow reportedPost;

    public void setReportedPost(DbRow post) {
        reportedPost = post;
    }

    public DbRow getReportedPost() {
        return reportedPost;
    }

    /**
     * selectPost and getReportTarget work on the same field. It is null until a post is set.
     */
    public void selectPost(DbRow post) {
        setReportedPost(post);
    }

    public DbRow getReportTarget() {
        return getReportedPost();
    }
}
