/*
 * Describes the fixed capabilities of this location provider in android.location.Criteria terms
 * and tests a caller's Criteria against them. Only monetary cost and accuracy vary, by whether the
 * SDK level is below API 17 (JELLY_BEAN_MR1).
 */
package com.nokia.odnp.service.location;

import android.location.Criteria;
import android.os.Build;

public final class OdnpProviderCriteria
{
   private static final String TAG = "odnp.service.location.OdnpProviderCriteria";

   public static boolean requiresNetwork()
   {
      return true;
   }

   public static boolean requiresSatellite()
   {
      return false;
   }

   public static boolean requiresCell()
   {
      return true;
   }

   public static boolean hasMonetaryCost()
   {
      return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1;
   }

   public static boolean supportsAltitude()
   {
      return false;
   }

   public static boolean supportsSpeed()
   {
      return false;
   }

   public static boolean supportsBearing()
   {
      return false;
   }

   public static int getPowerRequirement()
   {
      return Criteria.POWER_LOW;
   }

   public static int getAccuracy()
   {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
      {
         return Criteria.ACCURACY_MEDIUM;
      }
      else
      {
         return Criteria.ACCURACY_LOW;
      }
   }

   public static boolean meetsCriteria(Criteria criteria)
   {
      // Any demand for altitude, speed or bearing fails at once, since the matching supports
      // methods all return false.
      if (criteria.isAltitudeRequired() || criteria.isSpeedRequired() || criteria.isBearingRequired())
      {
         return false;
      }

      // Accuracy is checked only when a horizontal accuracy is set; a criteria accuracy value
      // below this provider's then rejects it.
      if (criteria.getHorizontalAccuracy() != Criteria.NO_REQUIREMENT
            && criteria.getAccuracy() < getAccuracy())
      {
         return false;
      }

      // NO_REQUIREMENT skips the check, and any stated power value below POWER_LOW rejects.
      if (criteria.getPowerRequirement() != Criteria.NO_REQUIREMENT
            && criteria.getPowerRequirement() < getPowerRequirement())
      {
         return false;
      }

      return true;
   }
}
