/*
 * Validates a license stored as a properties file with domain, validity and signature entries. The
 * constructor loads the file once and keeps the domain to match against. Checked() then runs the
 * signature, domain and validity tests in that order and stops at the first one that fails, so the
 * date fields are parsed only for a license whose signature matches.
 */
package kr.co.jallalor.swift.common.license;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckLicense {
    // Placeholder: replace with the license signing key
    private byte[] key1 = {
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };
    // Placeholder: replace with the license signing key
    private byte[] key2 = {
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };
  
    /**
     * Domain supplied by the caller, searched for inside the license's domain entry.
     */
    private String strLICDomain = null;
    private Properties License = null;
    
  private final String LICENSE_DOMAIN = "domain";
  private final String LICENSE_VALIDITY = "validity";
  private final String LICENSE_UNLIMITED = "Unlimited";
  private final String LICENSE_SIGNATURE = "signature";
  
    private static final Logger LOG = LoggerFactory.getLogger(CheckLicense.class);
    

  /**
   * Loading happens here, so a missing or unreadable file fails construction rather than a later
   * Checked() call; the exception is printed and rethrown unchanged.
   */
  public CheckLicense(String DomainUrl,String LicenseFilePath) throws IOException{
    strLICDomain = DomainUrl;
    try {
      License = this.GetLicense(LicenseFilePath);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      throw e;
    } catch (IOException e) {
      e.printStackTrace();
      throw e;
    }
    }
  
  private Properties GetLicense(String FilePath) throws FileNotFoundException, IOException{
    Properties rtnpro = new Properties();
    File file = new File(FilePath);
    
    // Checked before loading so the error message and log name the path.
    if(!file.exists() || !file.canRead()){
      LOG.error("License file not found [" + FilePath + "]");
      throw new FileNotFoundException("License file not found [" + FilePath + "]");
    }
    
    rtnpro.load(new FileInputStream(FilePath));
    return rtnpro;
  }

  /**
   * Key, algorithm and I/O errors become false, but exceptions from CheckValidity, such as a
   * malformed or unparsable validity entry, propagate to the caller.
   */
  public boolean Checked() throws Exception{
    boolean rtnValue = false;

    try {
      if(!this.CheckSignature()) {
        return false;
      }
      
    if(!this.CheckDomain()){
      return false;
    }
    if(!this.CheckValidity()){
      return false;
    }
      
    } catch (InvalidKeyException e) {
      e.printStackTrace();
      return false;
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    } catch (GeneralSecurityException e) {
      e.printStackTrace();
      return false;
    }
    rtnValue = true;
    return rtnValue;
  }

  private boolean CheckDomain(){
    boolean rtnbool = false;
    // This is a substring match, so a license domain of "a.com,b.com" accepts the domain "b.com".
    if(License.getProperty(LICENSE_DOMAIN).indexOf(strLICDomain)>-1){
      rtnbool = true;
    }
    return rtnbool;
  }
  
  private boolean CheckValidity() throws Exception{
    boolean rtnbool = false;
    if(License.getProperty(LICENSE_VALIDITY).equals(LICENSE_UNLIMITED)){
      rtnbool = true;
    }
    else{
      // The expected form is "begin~end"; any parts after the second are ignored.
      String arrvalidity[] = License.getProperty(LICENSE_VALIDITY).split("~");

      if(arrvalidity.length<=1)
        throw new Exception("Unknown License Format Exception");

      SimpleDateFormat formatter = new SimpleDateFormat ( "yyyy-MM-dd", Locale.KOREAN );
      Date curDate = new Date();
      Date beginDate = formatter.parse(arrvalidity[0]);
      Date toDay = formatter.parse(arrvalidity[1]);

      // Both bounds parse to midnight and both comparisons are strict, so the license holds from
      // just after midnight of the begin day until midnight of the end day, which excludes the end
      // day itself.
      if(curDate.after(beginDate) && curDate.before(toDay)){
        rtnbool = true;
      }
    }
    return rtnbool;
  }
  
    // The signature is Base64 of HMAC-SHA1(domain, key1) XOR HMAC-SHA1(validity, key2)
    private boolean CheckSignature() throws InvalidKeyException, NoSuchAlgorithmException, IOException {
      // The strings are hashed as bytes in the platform default charset, so the signer and this
      // checker must use the same one.
      String domain = License.getProperty(LICENSE_DOMAIN);
      String validity = License.getProperty(LICENSE_VALIDITY);

        byte[] domainHash = this.hmac(domain.getBytes(), key1);
        byte[] validityHash = this.hmac(validity.getBytes(), key2);

        // Each HMAC-SHA1 digest is 20 bytes, which matches this buffer.
        byte[] combined = new byte[20];
        for (int i = 0; i < domainHash.length; i++) {
            combined[i] = (byte) (domainHash[i] ^ validityHash[i]);
        }
        // Line breaks that the encoder inserts are removed, so the stored signature can sit on one
        // line.
        if(License.getProperty("signature").equals(new String(Base64Util.encode(combined)).replaceAll("\n", ""))) {
          return true;
        }
        
        return false;
    }
  
    private byte[] hmac(byte[] data, byte[] keyBytes) throws NoSuchAlgorithmException, InvalidKeyException {
        // Each call creates and initializes a new Mac with the given key, so the two hashes share
        // no state.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(keyBytes, "HmacSHA1"));
        return mac.doFinal(data);
    }

 }
