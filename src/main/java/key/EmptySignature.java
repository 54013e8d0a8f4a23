package key;

import com.bumptech.glide.load.Key;

import androidx.annotation.NonNull;

import java.security.MessageDigest;

/**
 * Stateless singleton; updateDiskCacheKey adds no bytes, so it leaves any combined digest unchanged.
 */
public final class EmptySignature implements Key {
   private static final EmptySignature INSTANCE = new EmptySignature();

   private EmptySignature() {
   }

   @NonNull
   public static EmptySignature getInstance() {
      return INSTANCE;
   }

   @Override
   public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
   }

   @Override
   public String toString() {
      return "EmptySignature";
   }
}
