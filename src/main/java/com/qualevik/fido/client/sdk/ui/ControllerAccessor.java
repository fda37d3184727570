package com.qualevik.fido.client.sdk.ui;

import com.qualevik.sdk.authenticator.AuthenticatorInstance;
import com.qualevik.sdk.authenticator.core.AuthController;
import com.qualevik.sdk.authenticator.core.CaptureController;
import com.qualevik.sdk.authenticator.core.EnrolController;
import com.qualevik.sdk.authenticator.core.ReenrolController;
import com.qualevik.sdk.authenticator.core.VerifyController;
import com.qualevik.sdk.authenticator.core.VerifyReenrolController;
import com.qualevik.sdk.faceauthenticator.controller.FaceControllerProtocol;
import com.qualevik.sdk.palmauthenticator.controller.PalmControllerProtocol;
import com.qualevik.sdk.voiceauthenticator.controller.VoiceControllerProtocol;

/**
 * Static lookups that find the first authenticator with a given verification factor and return its
 * controller, cast to that factor's controller type.
 */
public class ControllerAccessor
{
   /**
    * Gets the biometric API controller of the fingerprint authenticator.
    *
    * @param authenticators The authenticators to search.
    * @return The controller, or null if there are no authenticators or none has the fingerprint factor.
    * @throws Exception If the controller cannot be obtained.
    */
   public static EnrolController getBiometricApiController(PagedUIAuthenticators authenticators)
      throws Exception {

      if (authenticators == null) {
         return null;
      }

      // Only the first authenticator with the factor is used. Later ones with the same factor are
      // never reached.
      IndexedAuthenticator indexedAuthenticator =
         authenticators.getAuthenticatorWithFactor(AuthenticatorInstance.VerificationFactor.FINGERPRINT);

      if (indexedAuthenticator == null) {
         return null;
      }

      // The returned index is a position in getPagedUIAuthenticators(), so that array must not
      // change between the lookup and this access. getController() returns null when the
      // authenticator was saved in fragment mode. The cast throws ClassCastException if the
      // controller is not an EnrolController.
      return (EnrolController)authenticators.getPagedUIAuthenticators()[indexedAuthenticator.getIndex()].getController();
   }

   /**
    * Gets the face controller.
    *
    * @param authenticators The authenticators to search.
    * @return The controller, or null if there are no authenticators or none has the face factor.
    * @throws Exception If the controller cannot be obtained.
    */
   public static FaceControllerProtocol getFaceController(PagedUIAuthenticators authenticators)
      throws Exception {

      if (authenticators == null) {
         return null;
      }

      IndexedAuthenticator indexedAuthenticator =
         authenticators.getAuthenticatorWithFactor(AuthenticatorInstance.VerificationFactor.FACE);

      if (indexedAuthenticator == null) {
         return null;
      }

      return (FaceControllerProtocol)authenticators.getPagedUIAuthenticators()[indexedAuthenticator.getIndex()].getController();
   }

   /**
    * Gets the fingerprint controller.
    *
    * @param authenticators The authenticators to search.
    * @return The controller, or null if there are no authenticators or none has the fingerprint factor.
    * @throws Exception If the controller cannot be obtained.
    */
   public static VerifyController getFingerprintController(PagedUIAuthenticators authenticators)
      throws Exception {

      if (authenticators == null) {
         return null;
      }

      // Uses the same factor lookup as getBiometricApiController. The two differ only in the type
      // the controller is cast to.
      IndexedAuthenticator indexedAuthenticator =
         authenticators.getAuthenticatorWithFactor(AuthenticatorInstance.VerificationFactor.FINGERPRINT);

      if (indexedAuthenticator == null) {
         return null;
      }

      // Throws ClassCastException if this fingerprint controller is not a VerifyController.
      return (VerifyController)authenticators.getPagedUIAuthenticators()[indexedAuthenticator.getIndex()].getController();
   }

   /**
    * Gets the OOTP controller.
    *
    * @param authenticators The authenticators to search.
    * @return The controller, or null if there are no authenticators or none has the OTP factor.
    * @throws Exception If the controller cannot be obtained.
    */
   public static VerifyReenrolController getOOTPController(PagedUIAuthenticators authenticators)
      throws Exception {

      if (authenticators == null) {
         return null;
      }

      IndexedAuthenticator indexedAuthenticator =
         authenticators.getAuthenticatorWithFactor(AuthenticatorInstance.VerificationFactor.OTP);

      if (indexedAuthenticator == null) {
         return null;
      }

      // OTP authenticators must provide a VerifyReenrolController, otherwise the cast throws.
      return (VerifyReenrolController)authenticators.getPagedUIAuthenticators()[indexedAuthenticator.getIndex()].getController();
   }

   /**
    * Gets the palm controller.
    *
    * @param authenticators The authenticators to search.
    * @return The controller, or null if there are no authenticators or none has the hand factor.
    * @throws Exception If the controller cannot be obtained.
    */
   public static PalmControllerProtocol getPalmController(PagedUIAuthenticators authenticators)
      throws Exception {

      if (authenticators == null) {
         return null;
      }

      IndexedAuthenticator indexedAuthenticator =
         authenticators.getAuthenticatorWithFactor(AuthenticatorInstance.VerificationFactor.HAND);

      if (indexedAuthenticator == null) {
         return null;
      }

      // The palm controller is looked up by the HAND factor.
      return (PalmControllerProtocol)authenticators.getPagedUIAuthenticators()[indexedAuthenticator.getIndex()].getController();
   }

   /**
    * Gets the passcode controller.
    *
    * @param authenticators The authenticators to search.
    * @return The controller, or null if there are no authenticators or none has the passcode factor.
    * @throws Exception If the controller cannot be obtained.
    */
   public static ReenrolController getPasscodeController(PagedUIAuthenticators authenticators)
      throws Exception {

      if (authenticators == null) {
         return null;
      }

      IndexedAuthenticator indexedAuthenticator =
         authenticators.getAuthenticatorWithFactor(AuthenticatorInstance.VerificationFactor.PASSCODE);

      if (indexedAuthenticator == null) {
         return null;
      }

      return (ReenrolController)authenticators.getPagedUIAuthenticators()[indexedAuthenticator.getIndex()].getController();
   }

   /**
    * Gets the pattern controller.
    *
    * @param authenticators The authenticators to search.
    * @return The controller, or null if there are no authenticators or none has the pattern factor.
    * @throws Exception If the controller cannot be obtained.
    */
   public static AuthController getPatternController(PagedUIAuthenticators authenticators)
      throws Exception {

      if (authenticators == null) {
         return null;
      }

      IndexedAuthenticator indexedAuthenticator =
         authenticators.getAuthenticatorWithFactor(AuthenticatorInstance.VerificationFactor.PATTERN);

      if (indexedAuthenticator == null) {
         return null;
      }

      return (AuthController)authenticators.getPagedUIAuthenticators()[indexedAuthenticator.getIndex()].getController();
   }

   /**
    * Gets the silent controller.
    *
    * @param authenticators The authenticators to search.
    * @return The controller, or null if there are no authenticators or none has the silent factor.
    * @throws Exception If the controller cannot be obtained.
    */
   public static CaptureController getSilentController(PagedUIAuthenticators authenticators)
      throws Exception {

      if (authenticators == null) {
         return null;
      }

      IndexedAuthenticator indexedAuthenticator =
         authenticators.getAuthenticatorWithFactor(AuthenticatorInstance.VerificationFactor.SILENT);

      if (indexedAuthenticator == null) {
         return null;
      }

      // No cast is needed because getController() already returns a CaptureController.
      return authenticators.getPagedUIAuthenticators()[indexedAuthenticator.getIndex()].getController();
   }

   /**
    * Gets the voice controller.
    *
    * @param authenticators The authenticators to search.
    * @return The controller, or null if there are no authenticators or none has the voice factor.
    * @throws Exception If the controller cannot be obtained.
    */
   public static VoiceControllerProtocol getVoiceController(PagedUIAuthenticators authenticators)
      throws Exception {

      if (authenticators == null) {
         return null;
      }

      IndexedAuthenticator indexedAuthenticator =
         authenticators.getAuthenticatorWithFactor(AuthenticatorInstance.VerificationFactor.VOICE);

      if (indexedAuthenticator == null) {
         return null;
      }

      // As with the other accessors, this returns null when the voice authenticator is in fragment
      // mode.
      return (VoiceControllerProtocol)authenticators.getPagedUIAuthenticators()[indexedAuthenticator.getIndex()].getController();
   }
}
