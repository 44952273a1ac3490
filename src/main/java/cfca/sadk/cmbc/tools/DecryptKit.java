package cfca.sadk.cmbc.tools;

/**
 * 
 * 类 DecryptKit CMBC 专用签名加密验签解密接口
 * 
 * 
 */
public interface DecryptKit {

    /**
     * 设置加密SessionType
     * 
     * @param sessionType
     *            会话加密类型
     * @return 操作成功标识
     * @throws DecryptKitException
     *             操作异常
     */
    int setSessionType(String sessionType) throws DecryptKitException;

    /**
     * 初始化接口一（我行给定数字证书）
     * 
     * @param myPrivateFile
     *            我行私钥文件
     * @param myPrivateFilePassword
     *            我行私钥密码
     * @param myCMBCCertFile
     *            我行公钥证书
     * @return 操作成功标识
     * @throws DecryptKitException
     *             操作异常
     */
    int Initialize(String myPrivateFile, String myPrivateFilePassword, final String myCMBCCertFile)
            throws DecryptKitException;

    /**
     * 初始化接口二（从配置文件加载）
     * 
     * @param myConfigFile
     *            属性文件路径名称
     * @return 操作成功标识
     * @throws DecryptKitException
     *             操作异常
     */
    int Initialize(String myConfigFile) throws DecryptKitException;

    /**
     * 反初始化接口（资源回收）
     * 
     * @return 操作成功标识
     * @throws DecryptKitException
     *             操作异常
     */
    int Uninitialize() throws DecryptKitException;

    /**
     * 签名加密接口
     * 
     * @param base64PlainMessage
     *            Base64编码字符串字节数组
     * @return Base64编码字符串字节数组
     * @throws DecryptKitException
     */
    String SignAndEncryptMessage(String base64PlainMessage) throws DecryptKitException;

    /**
     * 解密验签接口
     * 
     * @param base64EnvelopeMessage
     *            Base64编码字符串字节数组
     * @return 验签结果字节数组
     * @throws DecryptKitException
     */
    String DecryptAndVerifyMessage(String base64EnvelopeMessage) throws DecryptKitException;

    /**
     * 文件签名加密接口
     * 
     * @param binaryPlainFile
     *            二进制明文文件路径名称
     * @param binaryEnvelopeFile
     *            二进制密文文件路径名称
     * @return 成功标识
     * @throws DecryptKitException
     */
    int SignAndEncryptFile(final String binaryPlainFile, final String binaryEnvelopeFile) throws DecryptKitException;

    /**
     * 文件解密验签接口
     * 
     * @param binaryEnvelopeFile
     *            二进制密文文件路径名称
     * @param binaryPlainFile
     *            二进制明文文件路径名称
     * @return 成功标识
     * @throws DecryptKitException
     */
    int DecryptAndVerifyFile(final String binaryEnvelopeFile, final String binaryPlainFile) throws DecryptKitException;

}
