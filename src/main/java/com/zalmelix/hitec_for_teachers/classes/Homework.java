/*
 * Holds one homework record as public fields. The full constructor packs the three picture slots
 * and the three file slots toward slot 1. Records sort by iHomework, with larger ids first. The
 * no-argument constructor sets every text field to an empty string and both ids to zero, and does
 * no packing.
 */
package com.zalmelix.hitec_for_teachers.classes;

import java.io.Serializable;

public class Homework implements Comparable<Homework>, Serializable
    {
    public int iHomework;
    public int iSubject;
    public String sUser;
    public String sSubject;
    public String sCode;
    public String sDetails;
    public String sPicture1;
    public String sPicture2;
    public String sPicture3;
    public String sFile1;
    public String sFile2;
    public String sFile3;
    public String sStatus;

    public Homework()
        {
        iHomework = 0;
        iSubject = 0;
        sUser = "";
        sSubject = "";
        sCode = "";
        sDetails = "";
        sPicture1 = "";
        sPicture2 = "";
        sPicture3 = "";
        sFile1 = "";
        sFile2 = "";
        sFile3 = "";
        sStatus = "";
        }

    /**
     * Orders by iHomework descending: comparing ids 7 and 3 returns -1 for 7, so 7 sorts first.
     * Comparing instead of subtracting cannot overflow.
     */
    @Override
    public int compareTo(Homework other)
        {
        return this.iHomework > other.iHomework ? -1 : (this.iHomework == other.iHomework ? 0 : 1 );
        }

//region public methods
    public Homework ( int iHomework,
                      int iSubject,
                      String sUser,
                      String sSubject,
                      String sCode,
                      String sDetails,
                      String sPicture1,
                      String sPicture2,
                      String sPicture3,
                      String sFile1,
                      String sFile2,
                      String sFile3,
                      String sStatus)
        {
        super();

        this.iHomework = iHomework;
        this.iSubject = iSubject;
        this.sUser = sUser;
        this.sSubject = sSubject;
        this.sCode = sCode;
        this.sDetails = sDetails;
        this.sPicture1 = sPicture1;
        this.sPicture2 = sPicture2;
        this.sPicture3 = sPicture3;
        this.sFile1 = sFile1;
        this.sFile2 = sFile2;
        this.sFile3 = sFile3;
        this.sStatus = sStatus;

        // Shifts non-empty pictures toward slot 1. The tests read the fields as each step leaves
        // them, e.g. ("", "b", "c") becomes ("b", "c", ""). A null sPicture1 or sPicture2 throws
        // NullPointerException.
        if (this.sPicture1.equalsIgnoreCase("")==true && this.sPicture2.equalsIgnoreCase("")==false)
            {
            this.sPicture1 = sPicture2;
            this.sPicture2 = "";
            }

        // Second step, reached only when slots 1 and 2 are both empty, e.g. ("", "", "c") becomes
        // ("c", "", ""). The right side reads the parameter, which still equals the slot 3 field
        // because no earlier step changes that field.
        if (this.sPicture1.equalsIgnoreCase("")==true && this.sPicture2.equalsIgnoreCase("")==true && this.sPicture3.equalsIgnoreCase("")==false)
            {
            this.sPicture1 = sPicture3;
            this.sPicture3 = "";
            }

        // Third step closes a gap in slot 2: ("a", "", "c") becomes ("a", "c", ""). After step 2
        // has moved slot 3, this test fails because that field is now empty.
        if (this.sPicture2.equalsIgnoreCase("")==true && this.sPicture3.equalsIgnoreCase("")==false)
            {
            this.sPicture2 = sPicture3;
            this.sPicture3 = "";
            }

        // The same three steps pack the file slots, e.g. ("", "", "z") becomes ("z", "", ""). A
        // null sFile1 or sFile2 throws NullPointerException.
        if (this.sFile1.equalsIgnoreCase("")==true && this.sFile2.equalsIgnoreCase("")==false)
            {
            this.sFile1 = sFile2;
            this.sFile2 = "";
            }

        if (this.sFile1.equalsIgnoreCase("")==true && this.sFile2.equalsIgnoreCase("")==true && this.sFile3.equalsIgnoreCase("")==false)
            {
            this.sFile1 = sFile3;
            this.sFile3 = "";
            }

        if (this.sFile2.equalsIgnoreCase("")==true && this.sFile3.equalsIgnoreCase("")==false)
            {
            this.sFile2 = sFile3;
            this.sFile3 = "";
            }
        }
//endregion public methods
    }
