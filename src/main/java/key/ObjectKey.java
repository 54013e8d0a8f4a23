/*
 * Wraps any non-null object as a Glide cache key: equals and hashCode delegate to the object,
 * while the disk cache key is built from its toString text encoded in Key.CHARSET.
 */
package key;

import com.bumptech.glide.load.Key;

import androidx.annotation.NonNull;

import java.security.MessageDigest;

import com.bumptech.glide.util.Preconditions;

public final class ObjectKey implements Key {
   private final Object object;

   public ObjectKey(@NonNull Object object) {
      this.object = Preconditions.checkNotNull(object);
   }

   @Override
   public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
      // Unequal objects with the same toString text therefore feed identical bytes into the
      // digest.
      messageDigest.update(this.object.toString().getBytes(Key.CHARSET));
   }

   @Override
   public boolean equals(Object object) {
      if (object instanceof ObjectKey) {
         ObjectKey objectKey = (ObjectKey)object;
         return this.object.equals(objectKey.object);
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      return this.object.hashCode();
   }

   @Override
   public String toString() {
      return "ObjectKey{object=" + this.object + '}';
   }
}
