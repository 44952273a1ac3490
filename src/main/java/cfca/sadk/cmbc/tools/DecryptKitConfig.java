/*
 * Reads a Java properties file and extracts the private key path, its password and the peer
 * certificate path. The constructor loads them eagerly, so it either throws a DecryptKitException
 * or leaves all three entries set.
 */
package cfca.sadk.cmbc.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

/**
 * 类 DecryptKitConfig 配置文件读取类
 * 
 * 
 */
public final class DecryptKitConfig {

  /**
   * These three fields are assigned only after all three entries have passed validation.
   */
  String privateFile = null;

  String privateFilePassword = null;

  String peerCertFile = null;

  /**
   * DecryptKitConfig 构造函数.
   * 
   * @param decryptKitPropertiesFile
   */
  public DecryptKitConfig(final String decryptKitPropertiesFile) throws DecryptKitException {
    super();
    this.loadFromFile(decryptKitPropertiesFile);
  }

  /**
   * 读取属性文件
   * 
   * @param decryptKitPropertiesFile
   */
  private void loadFromFile(final String decryptKitPropertiesFile) throws DecryptKitException {
    // A null path is passed on as a null File so that the File overload reports the missing-config
    // code.
    this.loadFromFile(decryptKitPropertiesFile == null ? null : new File(decryptKitPropertiesFile));
  }

  /**
   * 读取属性文件
   * 
   * @param decryptKitPropertiesFile
   */
  private void loadFromFile(final File decryptKitPropertiesFile) throws DecryptKitException {
    if (decryptKitPropertiesFile == null) {
      throw new DecryptKitException(DecryptKitErrcode.ERRCODE_MISSING_PARAMETERS_CONFIGFILE);
    }
    // The path must be an existing regular file. A directory or a missing path falls through to
    // the not-found code at the end.
    if (decryptKitPropertiesFile.isFile() && decryptKitPropertiesFile.exists()) {
      FileInputStream reader = null;
      Properties properties = new Properties();
      try {
        reader = new FileInputStream(decryptKitPropertiesFile);
        properties.load(reader);
      } catch (FileNotFoundException e) {
        // Both open and read failures map to the same not-found code.
        throw new DecryptKitException(DecryptKitErrcode.ERRCODE_CONFIG_NOT_FOUND, e);
      } catch (IOException e) {
        throw new DecryptKitException(DecryptKitErrcode.ERRCODE_CONFIG_NOT_FOUND, e);
      } finally {
        try {
          if (reader != null) {
            reader.close();
          }
        } catch (Exception e) {
        }
      }

      // PrivateFile and PeerCertFile must be present and non-empty.
      String myPrivateFile = properties.getProperty("PrivateFile");
      if (myPrivateFile == null || "".equals(myPrivateFile)) {
        throw new DecryptKitException(DecryptKitErrcode.ERRCODE_CONFIG_NOT_FOUND_PRIVATEKEY);
      }

      // The password only has to be present, so a line such as "PrivateFilePassword=" is accepted
      // as an empty password.
      String myPrivateFilePassword = properties.getProperty("PrivateFilePassword");
      if (myPrivateFilePassword == null) {
        throw new DecryptKitException(DecryptKitErrcode.ERRCODE_CONFIG_NOT_FOUND_PASSWORD);
      }

      String myPeerCertFile = properties.getProperty("PeerCertFile");
      if (myPeerCertFile == null || "".equals(myPeerCertFile)) {
        throw new DecryptKitException(DecryptKitErrcode.ERRCODE_CONFIG_NOT_FOUND_CERTIFICATE);
      }

      this.privateFile = myPrivateFile;
      this.privateFilePassword = myPrivateFilePassword;
      this.peerCertFile = myPeerCertFile;

      return;
    }

    throw new DecryptKitException(DecryptKitErrcode.ERRCODE_CONFIG_NOT_FOUND);
  }

  /**
   * Returns the values stored by the constructor; there is no reload.
   */
  public String getPrivateFile() {
    return privateFile;
  }

  public String getPrivateFilePassword() {
    return privateFilePassword;
  }

  public String getPeerCertFile() {
    return peerCertFile;
  }
}
