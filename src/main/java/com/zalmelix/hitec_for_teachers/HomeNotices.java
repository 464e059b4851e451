package com.zalmelix.hitec_for_teachers;

/**
 * Tab page listing the school's notices: HomePosts with the notices endpoint and cache.
 */
public class HomeNotices extends HomePosts
{
    public HomeNotices()
    {
        sPage="notices.php"; sCacheFile="notices.json"; sEmpty="No Notices found";
    }
}
