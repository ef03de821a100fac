/*
 * Serializable profile with first and last name plus city, degree, study field and university
 * objects, all null until assigned.
 */
package com.qualaro.android.booket.modules;

import java.io.Serializable;

public class User implements Serializable {

    public String firstname;
    public String lastname;

    public City city;
    public Degree degree;
    public StudyField study_field;
    public University university;
}
