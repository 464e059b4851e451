/*
 * Holds one post as public fields, including two JSONArray fields for comments and pictures. The
 * arrays are transient; custom writeObject and readObject carry them as JSON text after the
 * default fields, so a Post round-trips through Java serialization. Posts sort by iPost, with
 * larger ids first.
 */
package com.zalmelix.hitec_for_teachers.classes;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

public class Post implements Serializable, Comparable<Post>
	{
//region public fields
	public int iPost;
	public String sTitle;
	public String sCategory;
	public String sDateTime;
	public String sSummary;
	public String sDetails;
	public String sPicture1;
	public String sPicture2;
	public String sPicture3;
	public String sVideoUrl;
	public int iComments;
	public transient JSONArray jaComments;
	public transient JSONArray jaPictures;
	public String sPostUrl;
//endregion public fields

//region overrides
	private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException, JSONException
		{
		// Reads the two strings in the order writeObject wrote them, comments then pictures.
		// Swapping the order on one side alone breaks deserialization.
		is.defaultReadObject();
		this.jaComments = new JSONArray((String)is.readObject());
		this.jaPictures = new JSONArray((String)is.readObject());
		}

	private void writeObject(ObjectOutputStream os) throws IOException
		{
		os.defaultWriteObject();
		// Both arrays must be non-null here. toString on a null array throws NullPointerException,
		// and the no-argument constructor leaves both arrays null.
		os.writeObject(this.jaComments.toString());
		os.writeObject(this.jaPictures.toString());
		}
//endregion overrides

//region public methods
	public Post()
		{
		iPost = 0;
		sTitle = "";
		sCategory = "";
		sDateTime = "";
		sSummary = "";
		sDetails = "";
		sPicture1 = "";
		sPicture2 = "";
		sPicture3 = "";
		sVideoUrl = "";
		iComments = 0;	
		jaComments = null;
		jaPictures = null;
		sPostUrl = "";	
		}

	public String getTitle()
		{ return this.sTitle; }

	public void setComments(JSONArray jaComments)
		{ this.jaComments = jaComments; }

	/**
	 * Sets the count and the array together. setComments replaces only the array and leaves
	 * iComments unchanged.
	 */
	public void updateComments(int nComments, JSONArray jaComments)
		{
		this.iComments = nComments;
		this.jaComments = jaComments;
		}

	@Override
	public int compareTo(Post other)
		{
		// Comparing ids 9 and 4 returns -1 for 9, so 9 sorts first.
		int comparison = this.iPost > other.iPost ? -1 : ( this.iPost == other.iPost ? 0 : 1 );
		return comparison;
		}

	public Post( int iPost,
				 String sTitle,
			     String sCategory,
			     String sDateTime,
			     String sSummary,
			     String sDetails,
			     String sPicture1,
			     String sPicture2,
			     String sPicture3,
			 	 String sVideoUrl,
			 	 int iComments,
				 JSONArray jaComments,
				 JSONArray jaPictures,
				 String sPostUrl)
			{
			super();

			this.iPost = iPost;
			this.sTitle = sTitle;
			this.sCategory = sCategory;
			this.sDateTime = sDateTime;
			this.sSummary = sSummary;
			this.sDetails = sDetails;
			this.sPicture1 = sPicture1;
			this.sPicture2 = sPicture2;
			this.sPicture3 = sPicture3;
			this.sVideoUrl = sVideoUrl;
			this.iComments = iComments;	
			this.jaComments = jaComments;
			this.jaPictures = jaPictures;
			this.sPostUrl = sPostUrl;
			}
//endregion public methods
	}
