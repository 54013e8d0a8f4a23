package key;

import cache.CacheKey;

import androidx.annotation.NonNull;

import java.security.MessageDigest;

/**
 * Stateless singleton; updateDigest adds no bytes, so it leaves any combined digest unchanged.
 */
public final class EmptySignature implements CacheKey {
   private static final EmptySignature INSTANCE = new EmptySignature();

   private EmptySignature() {
   }

   @NonNull
   public static EmptySignature getInstance() {
      return INSTANCE;
   }

   @Override
   public void updateDigest(@NonNull MessageDigest messageDigest) {
   }

   @Override
   public String toString() {
      return "EmptySignature";
   }
}
