package com.zalmelix.hitec_for_teachers.classes;

/**
 * Plain holder without serialization support; the constructor stores its arguments as given, null
 * included.
 */
public class School
{
//region public fields
public int iSchool;
public String sName;
public String sOrganization;
public String sLogo;
public String sServer;
//endregion public fields

//region public methods
public School ( int iSchool,
                String sName,
                String sOrganization,
                String sLogo,
                String sServer )
{
    this.iSchool = iSchool;
    this.sName = sName;
    this.sOrganization = sOrganization;
    this.sLogo = sLogo;
    this.sServer = sServer;
}

public String getTitle()
{ return this.sName; }
//endregion public methods
}
