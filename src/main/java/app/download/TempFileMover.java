package app.download;

import org.apache.commons.lang3.StringUtils;
import runtime.Checks;

import java.io.File;

public final class TempFileMover {
   public final File file;

   public TempFileMover(File file) {
      super();
      Checks.checkParameterIsNotNull(file, "mTemporaryFile");
      this.file = file;
   }

   public final void renameToFileUrl(String finalUrl) {
      Checks.checkNotNull(finalUrl);
      File destination;
      if (!StringUtils.startsWith(finalUrl, "file:")) {
         throw new IllegalArgumentException("finalUrl must be a file URL".toString());
      } else {
         if (StringUtils.startsWith(finalUrl, "file://")) {
            String path = finalUrl.substring(7);
            Checks.checkExpressionValueIsNotNull(path, "this as java.lang.String).substring(startIndex)");
            destination = new File(path);
         } else {
            String path = finalUrl.substring(5);
            Checks.checkExpressionValueIsNotNull(path, "this as java.lang.String).substring(startIndex)");
            destination = new File(path);
         }

         File source = this.file;
         // File.renameTo reports failure by returning false rather than throwing, so the result is
         // checked and turned into an exception.
         if (!source.renameTo(destination)) {
            throw new RuntimeException("couldn't rename " + source + " to " + destination);
         }
      }
   }
}
