package com.zalmelix.hitec_for_teachers;

/**
 * Tab page listing the school's events: HomePosts with the events endpoint and cache.
 */
public class HomeEvents extends HomePosts
{
    public HomeEvents()
    {
        sPage="events.php"; sCacheFile="events.json"; sEmpty="No Events found";
    }
}
