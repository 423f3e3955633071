package mellevex.dotcom;

/**
 * Exception thrown by the DCRoot.load(...) method when
 * something went wrong
 */
class DCException extends Exception {

   /**
    * Fixed serialization version; changing it makes previously serialized instances unreadable.
    */
   static final long serialVersionUID = 0;

   /**
    * DCException constructor
    * @param message the exception text
    */
   public DCException(String message) {
      super(message);
   }

   /**
    * DCException constructor
    * @param message the exception text
    * @param cause the underlying cause
    */
   public DCException(String message, Throwable cause) {
      // Keeps the underlying failure, such as the index error from parsing, available through
      // getCause.
      super(message, cause);
   }

}
