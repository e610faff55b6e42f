/*
 * Enumerates the user genders with their server id, display and pronoun string resources, person
 * count and default avatar drawables. The getGender lookups turn server ids back into constants.
 */
package com.gallavia.platform;

import android.content.Context;

public enum Gender
{
  /**
   * The first argument is the numeric id exchanged with the server and stored in prefs. The last
   * argument is how many people the profile represents, 2 for a couple.
   */
  MALE(2, R.string.gender_a_man, R.string.gender_pronoun_man, 1),
  FEMALE(1, R.string.gender_a_woman, R.string.gender_pronoun_woman, 1),
  COUPLE(3, R.string.gender_a_couple, R.string.gender_pronoun_couple, 2);
  
  private int mValue;
  private int mResId;
  private int mPronounResId;
  private int mPersonNumber;
  
  Gender(int pValue, int pResId, int pPronounResId, int pPersonNumber)
  {
    mValue = pValue;
    mResId = pResId;
    mPronounResId = pPronounResId;
    mPersonNumber = pPersonNumber;
  }
  
  /**
   * Linear search by id, returning the given default when nothing matches. For example,
   * getGender(-1, MALE) returns MALE.
   */
  public static Gender getGender(int pValue, Gender pDefaultValue)
  {
    Gender gender = pDefaultValue;
    
    Gender[] genders = values();
    for (Gender oneGender : genders)
    {
      if (oneGender.mValue == pValue)
      {
        gender = oneGender;
        break;
      }
    }
    return gender;
  }
  
  /**
   * Get the Gender corresponding to the indice.
   * 
   * @param pValue Indice of the Gender.
   * @return The corresponding enum, or null if not found.
   */
  public static Gender getGender(int pValue)
  {
    // Same search without a default, so callers must handle null for an unknown id.
    Gender gender = null;
    
    Gender[] genders = values();
    for (Gender oneGender : genders)
    {
      if (oneGender.mValue == pValue)
      {
        gender = oneGender;
        break;
      }
    }
    return gender;
  }
  
  public boolean isMale()
  {
    return this == MALE;
  }
  
  public boolean isFemale()
  {
    return this == FEMALE;
  }
  
  public boolean isCouple()
  {
    return this == COUPLE;
  }
  
  public int getValue()
  {
    return mValue;
  }
  
  public String getDisplayName(Context pContext)
  {
    return pContext.getString(mResId);
  }
  
  public String getPronoun(Context pContext)
  {
    return pContext.getString(mPronounResId);
  }
  
  public int getPersonNumber()
  {
    return mPersonNumber;
  }
  
  public static void getSearchGenderForChannel(Context pContext)
  {
    
  }

  /**
   * When pAvatar is true it picks the full-size default picture, otherwise the small one.
   */
  public int getDefaultResId(boolean pAvatar)
  {
    int resId;
    switch (this)
    {
      case MALE:
        resId = pAvatar ? R.drawable.default_man : R.drawable.default_man_small;
        break;
      case  FEMALE:
        resId = pAvatar ? R.drawable.default_woman : R.drawable.default_woman_small;
        break;
      case  COUPLE:
        resId = pAvatar ? R.drawable.default_couple : R.drawable.default_couple_small;
        break;
      default:
        resId = pAvatar ? R.drawable.default_woman : R.drawable.default_woman_small;
    }
    return resId;
  }
}
