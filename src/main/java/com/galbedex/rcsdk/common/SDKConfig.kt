/*
 * Holds optional air-link IP address strings for each model and end. Every field starts as null.
 */
package com.galbedex.rcsdk.common

class SDKConfig:Cloneable {
     var h30AirLinkSkyIP: String? = null
     var h30AirLinkSkyMCUIP: String? = null
     var h30AirLinkRCIP: String? = null
     var h12ProAirLinkSkyIP: String? = null
     var h12ProAirLinkRCIP: String? = null
     var h20AirLinkRCIP: String? = null
     var h20AirLinkSkyIP: String? = null

     /**
      * Copies each field through Object.clone.
      */
     public override fun clone(): SDKConfig {
          return super.clone() as SDKConfig
     }

}
