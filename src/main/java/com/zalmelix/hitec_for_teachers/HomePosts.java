/*
 * Shows posts in a RecyclerView through PostsAdapter, which holds alPosts. Each time the page
 * becomes visible, setUserVisibleHint starts either CachedPostsLoader, which parses the cache file
 * into rows, or PostsFetchTask. PostsFetchTask asks the server and, on success, writes the cache
 * and runs CachedPostsLoader again to display it. Both tasks share one snackbar for progress and
 * errors. A Post with iPost 0 is a placeholder row that shows sEmpty whenever the list would
 * otherwise be empty.
 */
package com.zalmelix.hitec_for_teachers;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.snackbar.Snackbar;
import com.zalmelix.hitec_for_teachers.classes.Post;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tab page listing the school's posts, newest first. Rows come from a cached file and are
 * refreshed from the server when the cache is older than five minutes, as in HomeClasses.
 * HomeEvents and HomeNotices are the same page with another endpoint, cache file and empty text.
 */
public class HomePosts extends Fragment
{
    View vRoot;
    /**
     * Taken in onCreateView; the tasks use it for file access, so loading must not start before
     * the view exists.
     */
    Context cActivity;

    RecyclerView rvPosts;
    PostsAdapter objAdapter;
    /**
     * The adapter holds this same list, so sorting alPosts reorders the adapter's rows.
     */
    ArrayList<Post> alPosts;

    Snackbar objSnackbar;
    /**
     * Cleared in onPause, so the next visible period loads again.
     */
    boolean dataLoaded=false;

    /**
     * HomeEvents and HomeNotices overwrite these three in their constructors, before any view or
     * task uses them.
     */
    String sPage="posts.php", sCacheFile="posts.json", sEmpty="No Posts found";

    public HomePosts() { }

    public class PostsAdapter extends RecyclerView.Adapter<PostsAdapter.ViewHolder>
    {
        private List<Post> items;

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            TextView tvTitle, tvDateTime, tvSummary;
            ImageView ivPicture;

            public ViewHolder(View view)
            {
                super(view);

                tvTitle = view.findViewById(R.id.tvTitle);
                tvDateTime = view.findViewById(R.id.tvDateTime);
                tvSummary = view.findViewById(R.id.tvSummary);
                ivPicture = view.findViewById(R.id.ivPicture);

                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View view)
            {
                // getAdapterPosition returns NO_POSITION while the row is being removed or before
                // layout.
                int position = getAdapterPosition();
                // The placeholder row (iPost 0) opens nothing.
                if(position != RecyclerView.NO_POSITION && items.get(position).iPost > 0)
                {
                    Intent intent = new Intent(getActivity(), HomePostsDetail.class);
                    // The Post travels as an Intent extra, so it must be Serializable or
                    // Parcelable.
                    intent.putExtra("Post", items.get(position));
                    startActivity(intent);
                }
            }
        }

        public PostsAdapter(List<Post> _items){ items=_items; }

        @Override
        public int getItemCount(){ return items.size(); }

        /**
         * onCreateViewHolder uses this type to choose between the empty layout and the post
         * layout.
         */
        @Override
        public int getItemViewType(int _position){ return items.get(_position).iPost==0 ? 0 : 1; }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup _viewGroup, int _i)
        {
            LayoutInflater mInflater = LayoutInflater.from(_viewGroup.getContext());

            // The placeholder row (view type 0) shows the empty layout.
            if(_i==0)
            {
                View vEmpty = mInflater.inflate(R.layout.home_posts_empty, _viewGroup, false);
                ((TextView) vEmpty.findViewById(R.id.tvTitle)).setText(sEmpty);
                return new ViewHolder(vEmpty);
            }

            return new ViewHolder(mInflater.inflate(R.layout.home_posts_item, _viewGroup, false));
        }

        @Override
        public void onBindViewHolder(final ViewHolder _viewHolder, int _i)
        {
            final Post objPost = items.get(_i);

            // Also skips any holder built from the empty layout, whose tvDateTime lookup gives
            // null.
            if (objPost.iPost == 0 || _viewHolder.tvDateTime == null) { return; }

            _viewHolder.tvTitle.setText(objPost.sTitle);
            _viewHolder.tvDateTime.setText(objPost.sDateTime);
            _viewHolder.tvSummary.setText(Html.fromHtml(objPost.sSummary));

            // Holders are reused, so visibility is set in both branches to undo the state left by
            // an earlier post.
            if(objPost.sPicture1.equalsIgnoreCase(""))
            { _viewHolder.ivPicture.setVisibility(View.GONE); }
            else
            {
                _viewHolder.ivPicture.setVisibility(View.VISIBLE);
                // The signature adds the URL itself to Glide's cache key.
                GlideApp.with(getActivity()).load(objPost.sPicture1)
                        .signature(new ObjectKey(objPost.sPicture1))
                        .placeholder(R.mipmap.placeholder)
                        .dontAnimate()
                        .into(_viewHolder.ivPicture);
            }
        }

        public void add(Post _post)
        {
            // Rows are inserted at the top, but CachedPostsLoader sorts afterwards, so the final
            // order comes from the sort.
            items.add(0, _post);
            notifyItemInserted(0);
        }

        public void remove(int _position)
        {
            items.remove(_position);
            notifyItemRemoved(_position);
        }

        public boolean exists(Post _post)
        {
            // Matching is by Id alone, so a listed post keeps its old text even if the cache holds
            // a changed version.
            for(int i=0; i<items.size(); i++) { if(items.get(i).iPost==_post.iPost) { return true; } }
            return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle _savedInstanceState)
    {
        vRoot=_inflater.inflate(R.layout.home_posts, _container, false);

        rvPosts=vRoot.findViewById(R.id.rvPosts);

        // Created once per view and reused by both tasks and by showError, so each of them resets
        // the text and style it needs.
        objSnackbar=Snackbar.make(_container, App.WORKING_MSG, Snackbar.LENGTH_INDEFINITE);

        cActivity=getContext();

        alPosts=new ArrayList<>();
        objAdapter = new PostsAdapter(alPosts);
        rvPosts.setAdapter(objAdapter);
        rvPosts.setLayoutManager(new LinearLayoutManager(cActivity, LinearLayoutManager.VERTICAL, false));

        return vRoot;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if(objSnackbar != null) { objSnackbar.dismiss(); }

        dataLoaded=false;
    }

    @Override
    public void setUserVisibleHint(boolean _visible)
    {
        super.setUserVisibleHint(_visible);

        // Loads at most once per visible period; a cache younger than five minutes is only shown,
        // an older one is shown and then refreshed.
        if (_visible && !dataLoaded)
        {
            dataLoaded=true;

            // A result of 0 means there is no cache file, so the first visit goes straight to the
            // server.
            long timeFile=Common.getModifiedTime(cActivity, sCacheFile);
            if(timeFile > 0)
            { new CachedPostsLoader(System.currentTimeMillis() > (timeFile + App.CACHE_TIME)).execute(); }
            else
            { new PostsFetchTask().execute(); }
        }
    }

    public class CachedPostsLoader extends AsyncTask<Void, Void, String>
    {
        boolean refreshFromServer;

        CachedPostsLoader(boolean _refreshFromServer)
        {
            refreshFromServer=_refreshFromServer;

            // An earlier error left its text and duration on the shared snackbar.
            objSnackbar.setText(App.WORKING_MSG);
            objSnackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
            View sbView = objSnackbar.getView();
            sbView.setBackgroundColor(Color.parseColor("#092942"));
            ((TextView) sbView.findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        protected String doInBackground(Void... voids) { return Common.readFile(cActivity, sCacheFile); }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            objSnackbar.show();
        }

        @Override
        protected void onPostExecute(String _result)
        {
            try
            {
                // An empty read skips parsing but still dismisses the snackbar and may add the
                // placeholder below.
                if(_result!=null && !_result.equalsIgnoreCase(""))
                {
                    JSONArray jaPosts = new JSONArray(_result);

                    for (int i=0; i<jaPosts.length(); i++)
                    {
                        JSONObject joPost = jaPosts.getJSONObject(i);
                        // Every key is required. A missing one throws and ends the loop, so rows
                        // added before it stay and showError runs.
                        JSONArray jaComments = joPost.getJSONArray("Comments");

                        Post objPost = new Post(joPost.getInt("Id"), joPost.getString("Title"), joPost.getString("Category"),
                                joPost.getString("DateTime"), joPost.getString("Summary"), joPost.getString("Details"),
                                joPost.getString("Picture1"), joPost.getString("Picture2"), joPost.getString("Picture3"),
                                joPost.getString("VideoUrl"), jaComments.length(), jaComments,
                                joPost.getJSONArray("Pictures"), joPost.getString("PostUrl"));

                        if(!objAdapter.exists(objPost))
                        {
                            // The first real row replaces the placeholder.
                            if(objAdapter.getItemCount()==1 && alPosts.get(0).iPost==0) { objAdapter.remove(0); }

                            objAdapter.add(objPost);
                        }
                    }

                    // Post sorts the highest Id, the newest, first.
                    Collections.sort(alPosts);
                    // A full refresh is needed because the earlier insert notifications described
                    // positions from before the sort.
                    objAdapter.notifyDataSetChanged();
                    rvPosts.scrollToPosition(0);
                }

                objSnackbar.dismiss();
            }
            catch (Exception e) { showError(); }

            // Covers an empty array or an empty cache, so the list is never blank.
            if(objAdapter.getItemCount()==0) { objAdapter.add(new Post()); }

            // The fetch starts only after the cached rows are shown, so old data stays visible
            // while the server is asked. It also runs after a parse error.
            if(refreshFromServer) { new PostsFetchTask().execute(); }
        }
    }

    /**
     * Posts the account Id and expects a JSON object with "Status" and a "Posts" array.
     */
    public class PostsFetchTask extends AsyncTask<Void, Void, String>
    {
        @Override
        protected String doInBackground(Void... _arrVoid)
        {
            ContentValues objPostData = new ContentValues();
            objPostData.put("AccountId", App.sAccountId);

            // Runs in the background. On failure API.POST returns "", and the JSONObject
            // constructor below then throws.
            return API.POST(sPage, objPostData);
        }

        @Override
        protected void onPostExecute(String _result)
        {
            try
            {
                JSONObject joResponse = new JSONObject(_result);
                // The cache is written only for an "OK" status with a "Posts" array. Rewriting it
                // also resets its age for the next check.
                if(joResponse.getString("Status").equalsIgnoreCase("OK")
                        && Common.writeFile(cActivity, sCacheFile, joResponse.getJSONArray("Posts").toString()))
                {
                    // Server data goes through the same cache parsing path. false keeps the reload
                    // from starting another fetch.
                    new CachedPostsLoader(false).execute();
                    return;
                }
            }
            catch (Exception e){ }

            // Reached on a non-OK status, a failed write, or any parse error.
            showError();

            if(objAdapter.getItemCount()==0) { objAdapter.add(new Post()); }
        }
    }

    void showError()
    {
        // The red background and finite duration stay on the shared snackbar until
        // CachedPostsLoader's constructor resets them.
        objSnackbar.setText(App.ERROR_MSG);
        objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
        objSnackbar.setDuration(Snackbar.LENGTH_LONG);
        objSnackbar.show();
    }
}
