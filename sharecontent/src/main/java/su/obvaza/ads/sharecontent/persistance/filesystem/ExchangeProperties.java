/*
 * Common type for exchange settings, where getType tells which protocol a value describes.
 */
package su.obvaza.ads.sharecontent.persistance.filesystem;

public interface ExchangeProperties {

   ExchangeType getType();

   enum ExchangeType {
      RSYNC,
      AD_SYNC
   }

}
