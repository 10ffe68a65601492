/*
 * Binds a list of polls to card views inflated from layout_poll_item, setting only each card's
 * title text. The adapter holds the caller's list by reference; setPolls swaps it and redraws
 * every card. The list must be non-null, since counting and binding read it directly.
 */
package polls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.modules.voting.PollObject;
import com.melvovio.app74037403.R;

import java.util.List;

/**
 * The active polls as a strip of cards, each with the poll's title.
 */
public class PollAdapter extends RecyclerView.Adapter<PollAdapter.PollHolder> {

    static class PollHolder extends RecyclerView.ViewHolder {
        final TextView title;

        PollHolder(View itemView) {
            super(itemView);
            // Looks up the title view once per card, so rebinding only sets text.
            title = itemView.findViewById(R.id.tv_poll_title);
        }
    }

    private List<PollObject> polls;

    public PollAdapter(List<PollObject> polls, PollListener listener, Context context, String moduleTypeId, boolean detail) {
        this.polls = polls;
    }

    public void setPolls(List<PollObject> polls) {
        this.polls = polls;
        // Rebinds every item, since no finer change is known.
        notifyDataSetChanged();
    }

    @Override
    public PollHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PollHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_poll_item, parent, false));
    }

    @Override
    public void onBindViewHolder(PollHolder holder, int position) {
        holder.title.setText(polls.get(position).getTitle());
    }

    @Override
    public int getItemCount() {
        return polls.size();
    }
}
