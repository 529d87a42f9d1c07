/*
 * Runs a block-based asymmetric cipher over a RsaEngine and a PaddingScheme, gathering caller
 * bytes into engine-sized blocks and tracking progress in an integer state. The init methods
 * choose the key operation (mode 1 runs publicKeyOperation, mode 2 privateKeyOperation), read
 * block and output sizes from the engine, allocate the block buffer, and enter state 2 or 5.
 * updateBlocks and finishEncrypt move a stream from state 2 through 3 to 4. updateData and
 * finishDecrypt move one from 5 through 6 to 7, holding back a last block so padding can be
 * stripped. wrapKey and unwrapKey either hand the key to the engine or run the update and final
 * calls over the raw key bytes, and every message string comes from a packed table that
 * decryptString decodes lazily.
 */
package com.rsa.jsafe;

import com.rsa.asn1.ASN1Container;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.SecureRandom;

public final class JG_AsymmetricCipher extends JSAFE_AsymmetricCipher
  implements Cloneable, Serializable {
  /**
   * Performs the raw key operation on one block and reports block sizes; it is cloned, not shared,
   * by clone.
   */
  private RsaEngine engine;
  /**
   * Pads and unpads the final block and sets the per-stream input limit; the OAEP accessors only
   * reach it when it is an OaepPadding.
   */
  private PaddingScheme padding;
  /**
   * Kept across re-initialisation when a later init passes null, and checked only when the padding
   * reports needsRandom.
   */
  private SecureRandom random;
  /**
   * Filled only by detachRandom for the length of a serialization round trip, and zeroed
   * afterwards by attachRandom or restoreRandom.
   */
  private byte[] randomSeed;
  private String randomAlgorithm;
  /**
   * Input bytes the engine consumes per operation; a block is processed only when exactly this
   * many bytes are ready.
   */
  private int blockSize;
  /**
   * Bytes each engine operation writes; output offsets advance by this amount per block even if an
   * operation reports a different count.
   */
  private int outputSize;
  /**
   * Ceiling on buffered plus new input in one update call; -1 disables the check.
   */
  private int maxInputLength;
  /**
   * Holds a partial block between update calls; it is reallocated at blockSize by every init and
   * wiped by clearState.
   */
  private byte[] buffer;
  /**
   * Number of valid leading bytes in buffer; it stays below blockSize on the encrypt side and may
   * equal blockSize on the decrypt side.
   */
  private int bufferedBytes;
  /**
   * Compared against literal numbers: 1 is new or cleared, 2/3/4 are encrypt-side initialised, in
   * progress and finished, and 5/6/7 are the same three for the decrypt side.
   */
  private int state;
  /**
   * 1 selects publicKeyOperation and 2 selects privateKeyOperation in every processing path; any
   * other value makes those paths throw.
   */
  private int mode;
  private static final int STATE_READY = 1;
  private static final int STATE_ENCRYPTING = 2;
  private static final int STATE_DECRYPTING = 1;
  private static final int STATE_WRAPPING = 2;
  private static final int STATE_UNWRAPPING = 3;
  private static final int STATE_FINISHED = 4;
  private static final int STATE_SUSPENDED = 5;
  private static final int STATE_ERROR = 6;
  private static final int STATE_CLOSED = 7;
  private static final int NO_LIMIT = -1;

  /**
   * Starts in state 1 with no buffer, so an init method must run before any update call.
   */
  public JG_AsymmetricCipher(RsaEngine engine, PaddingScheme padding) {
    this.engine = engine;
    this.padding = padding;
    this.state = 1;
  }

  /**
   * Used only by clone, which fills every field itself.
   */
  private JG_AsymmetricCipher() {
  }

  /**
   * Has no effect unless the padding is an OaepPadding; the OAEP getters below likewise return
   * null for other padding schemes.
   */
  public void setOAEPParameters(byte[] parameters, int offset, int length) {
    if ((this.padding instanceof OaepPadding)) {
      ((OaepPadding)this.padding).setParameters(parameters, offset, length);
    }
  }
  public byte[] getOAEPParameters() {
    if ((this.padding instanceof OaepPadding)) {
      return ((OaepPadding)this.padding).getParameters();
    }
    return null;
  }
  public String getEncryptionAlgorithm() {
    return this.engine.getAlgorithm();
  }
  /**
   * Hands the encoded key bytes straight to the engine, which decides how to parse them.
   */
  protected void loadKey(byte[] data, int offset)
    throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
    this.engine.setParameters(data, offset);
  }
  /**
   * The engine builds the algorithm identifier with the current padding, so changing OAEP
   * parameters first changes the encoding.
   */
  public byte[] getEncodedData() throws JSAFE_UnimplementedException {
    return this.engine.encodeAlgorithmID(this.padding);
  }

  public String getPaddingScheme() {
    return this.padding.getName();
  }
  public String getOAEPDigestAlgorithm() {
    if ((this.padding instanceof OaepPadding)) {
      return ((OaepPadding)this.padding).getDigestAlgorithm();
    }
    return null;
  }
  public String getOAEPMaskGeneratingFunction() {
    if ((this.padding instanceof OaepPadding)) {
      return ((OaepPadding)this.padding).getMaskGeneratingFunction();
    }
    return null;
  }
  public String getOAEPMaskUnderlyingAlgorithm() {
    if ((this.padding instanceof OaepPadding)) {
      return ((OaepPadding)this.padding).getMaskUnderlyingAlgorithm();
    }
    return null;
  }
  public String getOAEPParameterSource() {
    if ((this.padding instanceof OaepPadding)) {
      return ((OaepPadding)this.padding).getParameterSource();
    }
    return null;
  }
  /**
   * Asked of the engine with the padding because padding overhead lowers how much plaintext fits
   * in a block.
   */
  protected int getMaxBlockSize() {
    return this.engine.getMaxBlockSize(this.padding);
  }
  protected int getBlockSize() { return this.blockSize;
  }
  protected int getOutputSize() { return this.outputSize;
  }
  public int[] getAlgorithmParameters() { return this.engine.getAlgorithmParameters();
  }
  /**
   * Counts bytes already waiting in the buffer plus new input, then adds the padding's length for
   * that total. For example, 10 new bytes with 5 buffered give 15, plus whatever padding the
   * scheme reports for 15 bytes at this block size.
   */
  protected int computeOutputSize(int inputLength) { int total = inputLength + this.bufferedBytes;
    return total + this.padding.getPaddingLength(total, this.blockSize);
  }

  /**
   * Ignored while no engine is set; getBlinding reports 0 in that case.
   */
  public void setBlinding(int blinding)
  {
    if (this.engine != null)
      this.engine.setBlinding(blinding);
  }

  public int getBlinding() {
    if (this.engine != null) {
      return this.engine.getBlinding();
    }
    return 0;
  }

  /**
   * Returns null on success or a message on failure, and writes status[0] as 3 for an early
   * rejection or 1 once the engine has been asked to initialise.
   */
  protected String initEncrypt(JSAFE_PublicKey key, SecureRandom random, JSAFE_Session[] sessions, int[] status)
  {
    status[0] = 3;
    this.mode = 1;
    String error = null;
    // Accepted from any state except 3 and 6, so a stream cannot be re-initialised while data is
    // partly processed.
    switch (this.state) {
    case 1:
    case 2:
    case 4:
    case 5:
    case 7:
      // A null random keeps the one from an earlier init; a padding that needs randomness fails
      // only when neither call supplied one.
      if (random != null) {
        this.random = random;
      }

      if ((this.padding.needsRandom()) && (this.random == null)) {
        return decryptString(1833, 29583);
      }

      status[0] = 1;

      if ((error = this.engine.initPublicKeyEncrypt(key, this.padding, this.random, sessions)) != null) {
        return error;
      }
      // The engine is reset before its sizes are read, and the buffer is reallocated so leftovers
      // from an earlier stream cannot carry over.
      this.engine.reset();
      this.blockSize = this.engine.getEncryptBlockSize();
      this.outputSize = this.engine.getEncryptOutputSize();
      this.buffer = new byte[this.blockSize];
      // The padding decides the per-stream input limit from the block size; -1 means no limit is
      // enforced in updateBlocks.
      this.maxInputLength = this.padding.getMaxInputLength(this.blockSize);
      this.bufferedBytes = 0;
      this.state = 2;
      return null;
    }
    return decryptString(1855, -27052);
  }

  /**
   * Runs the same encrypt-side setup as initEncrypt but through the engine's private-key encrypt
   * init with mode 2. It lands in state 2, so updateBlocks and finishEncrypt then apply
   * privateKeyOperation.
   */
  protected String initDecrypt(JSAFE_PrivateKey key, SecureRandom random, JSAFE_Session[] sessions, int[] status)
  {
    status[0] = 3;
    this.mode = 2;
    String error = null;
    switch (this.state) {
    case 1:
    case 2:
    case 4:
    case 5:
    case 7:
      if (random != null) {
        this.random = random;
      }

      if ((this.padding.needsRandom()) && (this.random == null)) {
        return decryptString(1824, -24282);
      }

      status[0] = 1;

      if ((error = this.engine.initPrivateKeyEncrypt(key, this.padding, this.random, sessions)) != null) {
        return error;
      }
      this.engine.reset();
      this.blockSize = this.engine.getEncryptBlockSize();
      this.outputSize = this.engine.getEncryptOutputSize();
      this.buffer = new byte[this.blockSize];
      this.maxInputLength = this.padding.getMaxInputLength(this.blockSize);
      this.bufferedBytes = 0;
      this.state = 2;
      return null;
    }
    return decryptString(1855, -27052);
  }

  /**
   * States 2, 3 and 4 return to 2 and drop buffered bytes. Decrypt-side states 5 to 7 and state 1
   * each throw a different message.
   */
  protected void resetEncrypt()
    throws JSAFE_InvalidUseException
  {
    switch (this.state) {
    case 2:
    case 3:
    case 4:
      this.bufferedBytes = 0;
      this.state = 2;
      return;
    case 5:
    case 6:
    case 7:
      break;
    default:
      throw new JSAFE_InvalidUseException(decryptString(1836, 3232));
    }

    throw new JSAFE_InvalidUseException(decryptString(1842, -27888));
  }

  /**
   * Needs state 2. It either lets the engine wrap the key, or feeds the key's wrapping-format
   * bytes through the update and final calls of the base class and wipes those bytes afterwards.
   */
  protected byte[] wrapKey(JSAFE_SecretKey key, boolean withAlgorithmID)
    throws JSAFE_InvalidUseException
  {
    if (this.state != 2) {
      throw new JSAFE_InvalidUseException(decryptString(1850, 14742));
    }
    byte[] algorithmID = null;
    int algorithmIDLength = 0;
    // The DER algorithm identifier is fetched first so the result can be wrapped in a PKCS
    // #8-style structure. A missing or unimplemented identifier becomes a
    // JSAFE_InvalidUseException.
    if (withAlgorithmID) {
      try {
        algorithmID = getDERAlgorithmID();
        if (algorithmID == null) {
          throw new JSAFE_InvalidUseException(decryptString(1840, 10400));
        }

        algorithmIDLength = algorithmID.length;
      }
      catch (JSAFE_UnimplementedException e)
      {
        throw new JSAFE_InvalidUseException(decryptString(1827, -18731));
      }

    }

    int wrappedLength;
    byte[] wrapped;
    // Direct wrapping skips the block buffer entirely, so only the state is advanced to 4 here.
    if (this.engine.wrapsKeysDirectly(withAlgorithmID)) {
      wrapped = this.engine.wrapKey(key, withAlgorithmID, this.padding);

      wrappedLength = wrapped.length;
      this.state = 4;
    } else {
      byte[] keyData = null;
      try {
        keyData = key.getSecretKeyData(key.getKeyWrappingFormat(withAlgorithmID));

        // The output array is sized by getOutputBufferSize for the key length, and the real length
        // is the sum of the update and final counts, which may be smaller.
        wrapped = new byte[getOutputBufferSize(keyData.length)];

        int updated = encryptUpdate(keyData, 0, keyData.length, wrapped, 0);
        wrappedLength = updated + encryptFinal(wrapped, updated);
      }
      catch (JSAFE_InputException e)
      {
        throw new JSAFE_InvalidUseException(e.getMessage());
      }
      catch (JSAFE_UnimplementedException e)
      {
        throw new JSAFE_InvalidUseException(e
          .getMessage());
      }
      catch (JSAFE_PaddingException e)
      {
        throw new JSAFE_InvalidUseException(e
          .getMessage());
      }
      finally {
        // Runs on success and on every exception path, so plaintext key bytes do not outlive the
        // call.
        if (keyData != null)
        {
          overwrite(keyData);
        }
      }

    }

    // Without an identifier, the raw wrapped bytes are returned, copied to an exact-length array
    // only when the output buffer was larger than needed.
    if (!withAlgorithmID) {
      if (wrappedLength != wrapped.length) {
        byte[] trimmed = new byte[wrappedLength];
        System.arraycopy(wrapped, 0, trimmed, 0, wrappedLength);
        return trimmed;
      }
      return wrapped;
    }

    // Only the first wrappedLength bytes are encoded, so spare room in the output buffer is
    // dropped.
    return JA_PKCS8.encodeWrappedKey(algorithmID, 0, algorithmIDLength, wrapped, 0, wrappedLength);
  }

  /**
   * Encrypt-side update. It completes any buffered block first, then processes whole blocks
   * straight from the input, and keeps the remainder for the next call or finishEncrypt. It
   * returns the total of the engine's reported byte counts.
   */
  protected int updateBlocks(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
    throws JSAFE_InvalidUseException, JSAFE_InputException
  {
    ASN1Container[] containers = JSAFE_Object.getContainers();

    switch (this.state) {
    case 2:
    case 3:
      // Empty or negative input only marks the stream as in progress and writes nothing.
      if (inputLength <= 0) {
        this.state = 3;
        return 0;
      }
      break;
    case 5:
    case 6:
    case 7:
      throw new JSAFE_InvalidUseException(decryptString(1843, -21514));
    default:
      throw new JSAFE_InvalidUseException(decryptString(1852, 4002));
    }

    int total = 0;
    int pending = this.bufferedBytes + inputLength;
    // The limit covers buffered plus new bytes, so a stream whose total exceeds it fails on the
    // call that crosses it.
    if ((this.maxInputLength != -1) && (pending > this.maxInputLength))
    {
      throw new JSAFE_InputException(decryptString(1841, 32133));
    }

    // For example, with blockSize 10, 4 bytes buffered and 13 new bytes, pending is 17. Six bytes
    // complete the buffer, which is processed, one whole block is then taken directly from input,
    // and 1 byte is left buffered.
    if (this.bufferedBytes != 0) {
      // When the new bytes still do not fill a block, they are appended and nothing is processed.
      if (pending < this.blockSize) {
        for (int n = this.bufferedBytes; n < pending; ) {
          this.buffer[n] = input[inputOffset];
          n++;
          inputOffset++;
          if (containers != null) break;
        }
        this.bufferedBytes = pending;
        this.state = 3;
        return 0;
      }

      for (int n = this.bufferedBytes; n < this.blockSize; ) {
        this.buffer[n] = input[inputOffset];
        n++;
        inputOffset++;
        if (containers != null) break;
      }
      // The engine rejects a block it cannot operate on before any output is written for it.
      if (!this.engine.isValidInput(this.buffer, 0)) {
        throw new JSAFE_InputException(decryptString(1808, -32050));
      }
      // prepare is called before each operation; the engine is reset once after the whole batch.
      this.engine.prepare();

      int produced;
      process: {
        if (this.mode == 1) {
          produced = this.engine.publicKeyOperation(this.buffer, 0, output, outputOffset);
          if (containers == null)
            break process;
        }
        if (this.mode == 2) {
          produced = this.engine.privateKeyOperation(this.buffer, 0, output, outputOffset);
          if (containers == null)
            break process;
        }
        throw new JSAFE_InvalidUseException(decryptString(1845, 195));
      }
      total += produced;
      // A zero count from the engine is treated as failure rather than as an empty block.
      if (produced == 0) {
        throw new JSAFE_InvalidUseException(decryptString(1854, -14307));
      }

      // Output advances by the fixed outputSize so that block n always lands at outputOffset plus
      // n times outputSize.
      outputOffset += this.outputSize;
      pending -= this.blockSize;
      this.bufferedBytes = 0;
    }
    // Blocks are read in place from the caller's input while at least one whole block remains;
    // validity is checked per block.
    while (pending >= this.blockSize) {
      if (!this.engine.isValidInput(input, inputOffset)) {
        throw new JSAFE_InputException(decryptString(1829, -9115));
      }

      this.engine.prepare();

      int produced;
      process: {
        if (this.mode == 1) {
          produced = this.engine.publicKeyOperation(input, inputOffset, output, outputOffset);
          if (containers == null)
            break process;
        }
        if (this.mode == 2) {
          produced = this.engine.privateKeyOperation(input, inputOffset, output, outputOffset);
          if (containers == null)
            break process;
        }
        throw new JSAFE_InvalidUseException(decryptString(1845, 195));
      }
      total += produced;
      if (produced == 0) {
        throw new JSAFE_InvalidUseException(decryptString(1826, -23215));
      }

      inputOffset += this.blockSize;
      outputOffset += this.outputSize;
      pending -= this.blockSize;
      if (containers != null)
      {
        break;
      }
    }
    this.engine.reset();

    // Fewer than blockSize bytes remain here; they are copied to the start of the buffer for the
    // next update or finishEncrypt.
    this.bufferedBytes = pending;

    if (this.bufferedBytes > 0) {
      for (int n = 0; n < this.bufferedBytes; ) {
        this.buffer[n] = input[inputOffset];
        n++;
        inputOffset++;
        if (containers != null) break;
      }
    }

    this.state = 3;
    return total;
  }

  /**
   * Pads the buffered tail up to one block and processes it, then enters state 4. It requires
   * state 2 or 3.
   */
  protected int finishEncrypt(byte[] output, int outputOffset)
    throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_PaddingException
  {
    ASN1Container[] containers = JSAFE_Object.getContainers();

    switch (this.state) {
    case 2:
    case 3:
      break;
    case 5:
    case 6:
      throw new JSAFE_InvalidUseException(decryptString(1809, 22460));
    default:
      throw new JSAFE_InvalidUseException(decryptString(1844, 18215));
    }

    // The padding writes into the buffer after the buffered bytes and returns how many bytes it
    // added.
    int padLength = this.padding.pad(this.buffer, 0, this.bufferedBytes, this.blockSize, null, this.random);

    this.bufferedBytes += padLength;

    // No data and no padding means nothing to process; the stream still finishes and returns 0.
    if (this.bufferedBytes == 0) {
      this.state = 4;
      return 0;
    }
    // Padding must land exactly on a block. For example, 20 buffered bytes in a 128-byte block
    // need exactly 108 padding bytes, and any other total throws.
    if (this.bufferedBytes != this.blockSize) {
      throw new JSAFE_InputException(decryptString(1825, 27387) + this.blockSize
        + decryptString(1848, 5803));
    }

    if (!this.engine.isValidInput(this.buffer, 0)) {
      throw new JSAFE_InputException(decryptString(1847, 12073));
    }
    this.engine.prepare();

    int produced;
    process: {
      if (this.mode == 1) {
        produced = this.engine.publicKeyOperation(this.buffer, 0, output, outputOffset);
        if (containers == null)
          break process;
      }
      if (this.mode == 2) {
        produced = this.engine.privateKeyOperation(this.buffer, 0, output, outputOffset);
        if (containers == null)
          break process;
      }
      throw new JSAFE_InvalidUseException(decryptString(1845, 195));
    }
    if (produced == 0) {
      throw new JSAFE_InvalidUseException(decryptString(1826, -23215));
    }

    // The buffer count and engine are cleared before the state moves to 4, so a later resetEncrypt
    // starts from an empty buffer.
    this.bufferedBytes = 0;
    this.engine.reset();

    this.state = 4;

    return produced;
  }

  /**
   * Sets up the decrypt side with the engine's private-key decrypt init and decrypt block sizes,
   * ending in state 5 for updateData, finishDecrypt and unwrapKey. No random source is passed to
   * the engine.
   */
  public String initUnwrap(JSAFE_PrivateKey key, JSAFE_Session[] sessions, int[] status)
  {
    status[0] = 3;
    this.mode = 2;
    String error = null;
    switch (this.state) {
    case 1:
    case 2:
    case 4:
    case 5:
    case 7:
      status[0] = 1;
      if ((error = this.engine.initPrivateKeyDecrypt(key, this.padding, null, sessions)) != null) {
        return error;
      }
      this.engine.reset();

      this.blockSize = this.engine.getDecryptBlockSize();
      this.outputSize = this.engine.getDecryptOutputSize();
      this.buffer = new byte[this.blockSize];

      this.maxInputLength = this.padding.getMaxInputLength(this.blockSize);

      // When the padding sets any limit, the limit is replaced by one block, so input after this
      // init must fit in a single engine operation.
      if (this.maxInputLength != -1) {
        this.maxInputLength = this.blockSize;
      }
      this.bufferedBytes = 0;
      this.state = 5;
      return null;
    }
    return decryptString(1831, 7012);
  }

  /**
   * Mirror of initUnwrap using the public-key decrypt init and mode 1. It also lands in
   * decrypt-side state 5, so updateData and finishDecrypt then call publicKeyOperation.
   */
  public String initWrap(JSAFE_PublicKey key, JSAFE_Session[] sessions, int[] status)
  {
    status[0] = 3;
    this.mode = 1;
    String error = null;
    switch (this.state) {
    case 1:
    case 2:
    case 4:
    case 5:
    case 7:
      status[0] = 1;
      if ((error = this.engine.initPublicKeyDecrypt(key, this.padding, null, sessions)) != null) {
        return error;
      }
      this.engine.reset();

      this.blockSize = this.engine.getDecryptBlockSize();
      this.outputSize = this.engine.getDecryptOutputSize();
      this.buffer = new byte[this.blockSize];

      this.maxInputLength = this.padding.getMaxInputLength(this.blockSize);

      if (this.maxInputLength != -1) {
        this.maxInputLength = this.blockSize;
      }
      this.bufferedBytes = 0;
      this.state = 5;
      return null;
    }
    return decryptString(1855, -27052);
  }

  /**
   * States 5, 6 and 7 return to 5 with an empty buffer. Encrypt-side states 2 to 4 and state 1
   * each throw a different message.
   */
  protected void resetDecrypt()
    throws JSAFE_InvalidUseException
  {
    switch (this.state) {
    case 2:
    case 3:
    case 4:
      break;
    case 5:
    case 6:
    case 7:
      this.bufferedBytes = 0;
      this.state = 5;
      return;
    default:
      throw new JSAFE_InvalidUseException(decryptString(1838, 22085));
    }

    throw new JSAFE_InvalidUseException(decryptString(1837, -10938));
  }

  /**
   * Needs state 5. With an identifier, the wrapped bytes inside the structure are located first.
   * Then either the engine unwraps directly or the bytes go through the decrypt update and final
   * calls, and the recovered key data is wiped in every case.
   */
  public JSAFE_SecretKey unwrapKey(byte[] wrappedKey, int offset, int length, boolean withAlgorithmID, String algorithm, String device)
    throws JSAFE_InvalidUseException
  {
    if (this.state != 5) {
      throw new JSAFE_InvalidUseException(decryptString(1834, 21843));
    }
    // A null device falls back to the cipher's own device.
    if (device == null) {
      device = getDevice();
    }
    if (withAlgorithmID) {
      // The caller's offset and length are replaced by the position and size of the wrapped key
      // inside the encoded structure.
      int[] location = JA_PKCS8.locateWrappedKey(wrappedKey, offset);

      offset = location[0];
      length = location[1];
    }
    // Only the direct path moves to state 4 here; the buffered path leaves the state to the
    // decrypt calls.
    if (this.engine.wrapsKeysDirectly(withAlgorithmID)) {
      this.state = 4;
      return this.engine.unwrapKey(wrappedKey, offset, length, withAlgorithmID, this.padding, device);
    }

    byte[] keyData = null;
    try {
      keyData = new byte[getOutputBufferSize(length)];

      int updated = decryptUpdate(wrappedKey, offset, length, keyData, 0);

      int keyLength = updated + decryptFinal(keyData, updated);
      JSAFE_SecretKey key;
      // An encoded key carries its own algorithm, so the algorithm argument is used only without
      // an identifier, where the key is built from the first keyLength bytes.
      if (withAlgorithmID) {
        key = JSAFE_SecretKey.fromWrappedEncoding(keyData, 0, device);
      }
      else {
        key = JSAFE_SecretKey.getInstance(algorithm, device);

        key.setSecretKeyData(keyData, 0, keyLength);
      }

      return key;
    }
    catch (JSAFE_UnimplementedException e)
    {
      throw new JSAFE_InvalidUseException(decryptString(1839, -23663));
    }
    catch (JSAFE_InvalidKeyException e)
    {
      throw new JSAFE_InvalidUseException(e
        .getMessage());
    }
    catch (JSAFE_InputException e)
    {
      throw new JSAFE_InvalidUseException(e
        .getMessage());
    }
    catch (JSAFE_PaddingException e)
    {
      throw new JSAFE_InvalidUseException(e
        .getMessage());
    }
    finally {
      if (keyData != null)
        overwrite(keyData);
    }
  }

  /**
   * Decrypt-side update. It requires state 5 or 6 and processes engine blocks while more than
   * maxBuffered bytes are pending, and it always leaves the tail in the buffer. It returns the sum
   * of the engine's reported counts.
   */
  public int updateData(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
    throws JSAFE_InvalidUseException, JSAFE_InputException
  {
    ASN1Container[] containers = JSAFE_Object.getContainers();

    switch (this.state) {
    case 2:
    case 3:
    case 4:
      throw new JSAFE_InvalidUseException(decryptString(1853, -22362));
    case 5:
    case 6:
      // Empty input only moves to state 6.
      if (inputLength <= 0) {
        this.state = 6;
        return 0;
      }
      break;
    default:
      throw new JSAFE_InvalidUseException(decryptString(1844, 18215));
    }

    int total = 0;
    int pending = inputLength + this.bufferedBytes;
    int space = this.blockSize - this.bufferedBytes;

    if ((this.maxInputLength != -1) && (pending > this.maxInputLength))
    {
      throw new JSAFE_InputException(decryptString(1830, 20274));
    }

    // With padding, a complete last block stays buffered for finishDecrypt.
    int maxBuffered;
    // A padding length of 0 for an empty input is taken to mean no padding. The cap is then
    // blockSize minus 1, so a complete block is processed at once instead of waiting for
    // finishDecrypt.
    if (this.padding.getPaddingLength(0, this.blockSize) == 0) {
      maxBuffered = this.blockSize - 1;
    } else {
      maxBuffered = this.blockSize;
    }

    buffered: {
      // With an empty buffer, input that fits under the cap is stored whole; otherwise control
      // jumps straight to the block loop.
      if (space == this.blockSize) {
        if (pending > maxBuffered) {
          break buffered;
        }
        for (int n = 0; n < pending; ) {
          this.buffer[n] = input[inputOffset];
          n++;
          inputOffset++;
          if (containers != null) break;
        }
        this.bufferedBytes = pending;
        this.state = 6;
        return 0;
      }

      // A full buffer, left by an earlier call under padding, is processed first now that more
      // input shows it was not the last block.
      if (space == 0)
      {
        this.engine.prepare();

        fullBlock: {
          if (this.mode == 2) {
            total += this.engine.privateKeyOperation(this.buffer, 0, output, outputOffset);
            if (containers == null)
              break fullBlock;
          }
          if (this.mode == 1) {
            total += this.engine.publicKeyOperation(this.buffer, 0, output, outputOffset);
            if (containers == null)
              break fullBlock;
          }
          throw new JSAFE_InvalidUseException(decryptString(1845, 195));
        }
        outputOffset += this.outputSize;
        pending -= this.blockSize;
        this.bufferedBytes = 0;
        if (containers == null)
          break buffered;
      }

      // With a partly filled buffer, input that keeps the total under the cap is appended;
      // otherwise the buffer is topped up from input and processed before the main loop.
      if (pending <= maxBuffered) {
        for (int n = this.bufferedBytes; n < pending; ) {
          this.buffer[n] = input[inputOffset];
          n++;
          inputOffset++;
          if (containers != null) break;
        }
        this.bufferedBytes = pending;
        this.state = 6;
        return 0;
      }
      for (int n = this.bufferedBytes; n < this.blockSize; ) {
        this.buffer[n] = input[inputOffset];
        n++;
        inputOffset++;
        if (containers != null) break;
      }
      this.engine.prepare();
      partialBlock: {
        if (this.mode == 2) {
          total += this.engine.privateKeyOperation(this.buffer, 0, output, outputOffset);
          if (containers == null)
            break partialBlock;
        }
        if (this.mode == 1) {
          total += this.engine.publicKeyOperation(this.buffer, 0, output, outputOffset);
          if (containers == null)
            break partialBlock;
        }
        throw new JSAFE_InvalidUseException(decryptString(1845, 195));
      }
      outputOffset += this.outputSize;
      pending -= this.blockSize;
      this.bufferedBytes = 0;
    }

    this.engine.prepare();

    // With padding and blockSize 128, a fresh 256-byte input runs one block here and leaves 128
    // bytes buffered. finishDecrypt then processes and unpads that last block.
    while (pending > maxBuffered) {
      block: {
        if (this.mode == 2) {
          total += this.engine.privateKeyOperation(input, inputOffset, output, outputOffset);
          if (containers == null)
            break block;
        }
        if (this.mode == 1) {
          total += this.engine.publicKeyOperation(input, inputOffset, output, outputOffset);
          if (containers == null)
            break block;
        }
        throw new JSAFE_InvalidUseException(decryptString(1845, 195));
      }
      inputOffset += this.blockSize;
      outputOffset += this.outputSize;
      pending -= this.blockSize;
      if (containers != null)
      {
        break;
      }
    }
    this.engine.reset();

    // The remaining bytes, at most maxBuffered, are copied to the buffer's start and wait for the
    // next update or finishDecrypt.
    this.bufferedBytes = pending;
    if (pending > 0) {
      for (int n = 0; n < this.bufferedBytes; ) {
        this.buffer[n] = input[inputOffset];
        n++;
        inputOffset++;
        if (containers != null) break;
      }
    }
    this.state = 6;
    return total;
  }

  /**
   * Processes a buffered block into a temporary array, strips padding, and copies only the
   * unpadded bytes to output. An empty buffer finishes with 0 bytes, and it requires state 5 or 6.
   */
  public int finishDecrypt(byte[] output, int outputOffset)
    throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_PaddingException
  {
    ASN1Container[] containers = JSAFE_Object.getContainers();

    switch (this.state) {
    case 2:
    case 3:
    case 4:
      throw new JSAFE_InvalidUseException(decryptString(1849, -29459));
    case 5:
    case 6:
      break;
    default:
      throw new JSAFE_InvalidUseException(decryptString(1832, 5899));
    }

    int length = 0;
    if (this.bufferedBytes != 0) {
      // A partial block cannot be processed, so any buffered count other than zero or blockSize
      // throws.
      if (this.bufferedBytes != this.blockSize) {
        throw new JSAFE_InputException(decryptString(1851, -13973) + this.blockSize
          + decryptString(1846, 1913));
      }

      // A scratch block keeps padding bytes out of the caller's array; only the length reported by
      // unpad is copied.
      byte[] block = new byte[this.outputSize];

      this.engine.prepare();

      process: {
        if (this.mode == 2) {
          this.engine.privateKeyOperation(this.buffer, 0, block, 0);
          if (containers == null)
            break process;
        }
        if (this.mode == 1) {
          this.engine.publicKeyOperation(this.buffer, 0, block, 0);
          if (containers == null)
            break process;
        }
        throw new JSAFE_InvalidUseException(decryptString(1828, -27588));
      }
      this.engine.reset();

      length = this.padding.unpad(block, 0, this.outputSize, null);

      if (length > 0) {
        for (int n = 0; n < length; ) {
          output[outputOffset] = block[n];
          n++;
          outputOffset++;
          if (containers != null) break;
        }
      }
      // The scratch block holds recovered plaintext and its padding, so it is wiped before return.
      overwrite(block);
    }
    // State 7 allows resetDecrypt or any init, but no further updateData.
    this.state = 7;
    return length;
  }

  /**
   * The live random is removed for the default write and put back afterwards, so the object keeps
   * working after being serialized.
   */
  private void writeObject(ObjectOutputStream stream) throws IOException {
    JSAFE_SecureRandom detached = detachRandom();
    stream.defaultWriteObject();
    attachRandom(detached);
  }

  /**
   * Any failure while reading becomes a bare IOException, and on success the random source is
   * rebuilt from the captured algorithm and state bytes.
   */
  private void readObject(ObjectInputStream stream) throws IOException
  {
    try {
      stream.defaultReadObject();
    } catch (Exception e) {
      throw new IOException();
    }
    restoreRandom();
  }

  /**
   * Only a JSAFE_SecureRandom whose device matches one name from the string table is detached. Its
   * algorithm and state bytes are recorded and the field is nulled; otherwise nothing changes and
   * null is returned.
   */
  private JSAFE_SecureRandom detachRandom()
  {
    if (this.random == null) {
      return null;
    }
    if (!(this.random instanceof JSAFE_SecureRandom)) {
      return null;
    }
    JSAFE_SecureRandom secureRandom = (JSAFE_SecureRandom)this.random;
    if (secureRandom.getDevice().compareTo(decryptString(1835, -16380)) != 0) {
      return null;
    }
    this.randomAlgorithm = secureRandom.getAlgorithm();
    this.randomSeed = secureRandom.getStateBytes();
    JSAFE_SecureRandom detached = (JSAFE_SecureRandom)this.random;
    this.random = null;
    return detached;
  }

  /**
   * Does nothing when detachRandom captured no seed; otherwise it zeroes and drops the captured
   * state and restores the original object.
   */
  private void attachRandom(JSAFE_SecureRandom detached) {
    ASN1Container[] containers = JSAFE_Object.getContainers();
    if (this.randomSeed == null)
      return;
    for (int n = 0; n < this.randomSeed.length; ) {
      this.randomSeed[n] = 0;
      n++;
      if (containers != null) break;
    }
    this.randomSeed = null;
    this.randomAlgorithm = null;
    this.random = detached;
  }

  /**
   * Rebuilds the generator from the serialized algorithm and state bytes, then zeroes those bytes
   * so they stay only inside the new generator.
   */
  private void restoreRandom() {
    ASN1Container[] containers = JSAFE_Object.getContainers();
    if (this.randomSeed == null)
      return;
    this.random = JSAFE_SecureRandom.restore(this.randomAlgorithm, this.randomSeed);

    for (int n = 0; n < this.randomSeed.length; ) {
      this.randomSeed[n] = 0;
      n++;
      if (containers != null) break;
    }
    this.randomSeed = null;
    this.randomAlgorithm = null;
  }

  /**
   * Engine, padding and buffer get their own copies, so the clone can continue a stream
   * independently. The random source is shared, and the serialization fields are not copied.
   */
  public Object clone()
    throws CloneNotSupportedException
  {
    JG_AsymmetricCipher copy = new JG_AsymmetricCipher();
    if (this.engine != null) {
      copy.engine = ((RsaEngine)this.engine.clone());
    }
    if (this.padding != null) {
      copy.padding = ((PaddingScheme)this.padding.clone());
    }
    copy.random = this.random;
    copy.blockSize = this.blockSize;
    copy.outputSize = this.outputSize;
    copy.maxInputLength = this.maxInputLength;

    if (this.buffer != null) {
      copy.buffer = this.buffer.clone();
    }
    copy.bufferedBytes = this.bufferedBytes;
    copy.state = this.state;
    copy.mode = this.mode;
    // Base-class fields are copied last through copyBaseFields.
    copy.copyBaseFields(this);
    return copy;
  }

  public void clearSensitiveData() {
    super.clearSensitiveData();
  }

  /**
   * Wipes engine secrets and the block buffer and returns to state 1, so an init call is needed
   * before further use.
   */
  protected void clearState() {
    if (this.engine != null) {
      this.engine.clearSensitiveData();
    }
    overwrite(this.buffer);
    this.state = 1;
  }

  /**
   * Clears sensitive data when the object is collected.
   */
  protected void finalize() {
    clearSensitiveData();
  }

  // Decodes one entry of the packed string table on first use.
  private static String decryptString(int id, int seed) {
    // The id is XORed with 0x730 to pick a table slot; for example, id 1833 (0x729) selects slot
    // 0x19, which is 25.
    int index = (id ^ 0x730) & 0xFFFF;
    if (setKey[index] == null) return "";
    if (stringCache[index] == null) {
      char[] chars = setKey[index].toCharArray();
      int key;
      // The low byte of the entry's first character selects a start value from a fixed 256-entry
      // switch.
      switch (chars[0] & 0xFF) {
      case 0: key = 182; break;
      case 1: key = 98; break;
      case 2: key = 153; break;
      case 3: key = 146; break;
      case 4: key = 192; break;
      case 5: key = 231; break;
      case 6: key = 22; break;
      case 7: key = 130; break;
      case 8: key = 51; break;
      case 9: key = 1; break;
      case 10: key = 213; break;
      case 11: key = 131; break;
      case 12: key = 125; break;
      case 13: key = 26; break;
      case 14: key = 135; break;
      case 15: key = 233; break;
      case 16: key = 133; break;
      case 17: key = 84; break;
      case 18: key = 140; break;
      case 19: key = 252; break;
      case 20: key = 44; break;
      case 21: key = 29; break;
      case 22: key = 196; break;
      case 23: key = 238; break;
      case 24: key = 123; break;
      case 25: key = 204; break;
      case 26: key = 247; break;
      case 27: key = 106; break;
      case 28: key = 110; break;
      case 29: key = 137; break;
      case 30: key = 199; break;
      case 31: key = 42; break;
      case 32: key = 69; break;
      case 33: key = 126; break;
      case 34: key = 139; break;
      case 35: key = 129; break;
      case 36: key = 11; break;
      case 37: key = 197; break;
      case 38: key = 152; break;
      case 39: key = 101; break;
      case 40: key = 63; break;
      case 41: key = 60; break;
      case 42: key = 161; break;
      case 43: key = 167; break;
      case 44: key = 109; break;
      case 45: key = 166; break;
      case 46: key = 62; break;
      case 47: key = 99; break;
      case 48: key = 119; break;
      case 49: key = 243; break;
      case 50: key = 201; break;
      case 51: key = 189; break;
      case 52: key = 210; break;
      case 53: key = 170; break;
      case 54: key = 134; break;
      case 55: key = 191; break;
      case 56: key = 242; break;
      case 57: key = 128; break;
      case 58: key = 239; break;
      case 59: key = 147; break;
      case 60: key = 7; break;
      case 61: key = 181; break;
      case 62: key = 132; break;
      case 63: key = 54; break;
      case 64: key = 12; break;
      case 65: key = 72; break;
      case 66: key = 229; break;
      case 67: key = 33; break;
      case 68: key = 37; break;
      case 69: key = 164; break;
      case 70: key = 83; break;
      case 71: key = 47; break;
      case 72: key = 186; break;
      case 73: key = 251; break;
      case 74: key = 220; break;
      case 75: key = 49; break;
      case 76: key = 218; break;
      case 77: key = 56; break;
      case 78: key = 154; break;
      case 79: key = 48; break;
      case 80: key = 198; break;
      case 81: key = 121; break;
      case 82: key = 3; break;
      case 83: key = 172; break;
      case 84: key = 155; break;
      case 85: key = 82; break;
      case 86: key = 53; break;
      case 87: key = 183; break;
      case 88: key = 115; break;
      case 89: key = 112; break;
      case 90: key = 43; break;
      case 91: key = 4; break;
      case 92: key = 87; break;
      case 93: key = 174; break;
      case 94: key = 250; break;
      case 95: key = 203; break;
      case 96: key = 235; break;
      case 97: key = 114; break;
      case 98: key = 143; break;
      case 99: key = 76; break;
      case 100: key = 158; break;
      case 101: key = 30; break;
      case 102: key = 13; break;
      case 103: key = 80; break;
      case 104: key = 142; break;
      case 105: key = 8; break;
      case 106: key = 71; break;
      case 107: key = 160; break;
      case 108: key = 25; break;
      case 109: key = 253; break;
      case 110: key = 73; break;
      case 111: key = 205; break;
      case 112: key = 223; break;
      case 113: key = 45; break;
      case 114: key = 127; break;
      case 115: key = 89; break;
      case 116: key = 163; break;
      case 117: key = 85; break;
      case 118: key = 97; break;
      case 119: key = 28; break;
      case 120: key = 159; break;
      case 121: key = 212; break;
      case 122: key = 58; break;
      case 123: key = 176; break;
      case 124: key = 136; break;
      case 125: key = 6; break;
      case 126: key = 105; break;
      case 127: key = 0; break;
      case 128: key = 209; break;
      case 129: key = 19; break;
      case 130: key = 21; break;
      case 131: key = 23; break;
      case 132: key = 74; break;
      case 133: key = 39; break;
      case 134: key = 156; break;
      case 135: key = 219; break;
      case 136: key = 254; break;
      case 137: key = 15; break;
      case 138: key = 232; break;
      case 139: key = 57; break;
      case 140: key = 78; break;
      case 141: key = 193; break;
      case 142: key = 190; break;
      case 143: key = 113; break;
      case 144: key = 173; break;
      case 145: key = 150; break;
      case 146: key = 70; break;
      case 147: key = 103; break;
      case 148: key = 228; break;
      case 149: key = 144; break;
      case 150: key = 61; break;
      case 151: key = 14; break;
      case 152: key = 88; break;
      case 153: key = 224; break;
      case 154: key = 208; break;
      case 155: key = 230; break;
      case 156: key = 216; break;
      case 157: key = 50; break;
      case 158: key = 248; break;
      case 159: key = 195; break;
      case 160: key = 221; break;
      case 161: key = 117; break;
      case 162: key = 185; break;
      case 163: key = 241; break;
      case 164: key = 168; break;
      case 165: key = 171; break;
      case 166: key = 34; break;
      case 167: key = 178; break;
      case 168: key = 91; break;
      case 169: key = 194; break;
      case 170: key = 107; break;
      case 171: key = 214; break;
      case 172: key = 79; break;
      case 173: key = 77; break;
      case 174: key = 40; break;
      case 175: key = 116; break;
      case 176: key = 75; break;
      case 177: key = 55; break;
      case 178: key = 93; break;
      case 179: key = 187; break;
      case 180: key = 17; break;
      case 181: key = 151; break;
      case 182: key = 165; break;
      case 183: key = 108; break;
      case 184: key = 64; break;
      case 185: key = 122; break;
      case 186: key = 215; break;
      case 187: key = 16; break;
      case 188: key = 46; break;
      case 189: key = 255; break;
      case 190: key = 31; break;
      case 191: key = 36; break;
      case 192: key = 100; break;
      case 193: key = 206; break;
      case 194: key = 227; break;
      case 195: key = 226; break;
      case 196: key = 65; break;
      case 197: key = 18; break;
      case 198: key = 35; break;
      case 199: key = 38; break;
      case 200: key = 111; break;
      case 201: key = 96; break;
      case 202: key = 9; break;
      case 203: key = 175; break;
      case 204: key = 184; break;
      case 205: key = 148; break;
      case 206: key = 95; break;
      case 207: key = 66; break;
      case 208: key = 104; break;
      case 209: key = 20; break;
      case 210: key = 207; break;
      case 211: key = 67; break;
      case 212: key = 59; break;
      case 213: key = 27; break;
      case 214: key = 236; break;
      case 215: key = 244; break;
      case 216: key = 2; break;
      case 217: key = 92; break;
      case 218: key = 10; break;
      case 219: key = 52; break;
      case 220: key = 141; break;
      case 221: key = 179; break;
      case 222: key = 86; break;
      case 223: key = 240; break;
      case 224: key = 90; break;
      case 225: key = 118; break;
      case 226: key = 188; break;
      case 227: key = 245; break;
      case 228: key = 94; break;
      case 229: key = 177; break;
      case 230: key = 102; break;
      case 231: key = 222; break;
      case 232: key = 41; break;
      case 233: key = 138; break;
      case 234: key = 246; break;
      case 235: key = 211; break;
      case 236: key = 81; break;
      case 237: key = 68; break;
      case 238: key = 5; break;
      case 239: key = 225; break;
      case 240: key = 180; break;
      case 241: key = 120; break;
      case 242: key = 169; break;
      case 243: key = 162; break;
      case 244: key = 217; break;
      case 245: key = 234; break;
      case 246: key = 237; break;
      case 247: key = 249; break;
      case 248: key = 124; break;
      case 249: key = 32; break;
      case 250: key = 200; break;
      case 251: key = 157; break;
      case 252: key = 202; break;
      case 253: key = 149; break;
      case 254: key = 145; break;
      default: key = 24; break;
      }

      // Both start keys are seed bytes minus that value, wrapped into 0 to 255. For example, seed
      // 29583 has low byte 143 and high byte 115, so a table value of 150 gives even key 249 and
      // odd key 221.
      int evenKey = (seed & 0xFF) - key;
      if (evenKey < 0) {
        evenKey += 256;
      }
      int oddKey = ((seed & 0xFFFF) >>> 8) - key;
      if (oddKey < 0)
        oddKey += 256;
      // Even and odd positions use separate running keys. After each character, its key is rotated
      // right by 3 within 8 bits and XORed with the decoded character, so each result depends on
      // all earlier ones.
      for (int n = 0; n < chars.length; n++) {
        char c = chars[n];
        if (n % 2 == 0) {
          chars[n] = (char)(c ^ evenKey);
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[n]) & 0xFF;
        } else {
          chars[n] = (char)(c ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[n]) & 0xFF;
        }
      }
      // The decoded string is interned and cached, so each slot is decoded at most once.
      stringCache[index] = new String(chars).intern();
    }
    return stringCache[index];
  }

  /**
   * Returns its argument unchanged.
   */
  private static Exception passThrough(Exception exception)
  {
    return exception;
  }

  // Per-position mask used when unpacking the string table.
  private static int segmentMask(int position) {
    // Positions 0 to 5 have their own masks and every other position gets 71; callers pass n % 7,
    // so the seven masks repeat along a segment.
    switch (position) {
    case 0:
      return 37;
    case 1:
      return 96;
    case 2:
      return 123;
    case 3:
      return 93;
    case 4:
      return 22;
    case 5:
      return 120;
    default:
      return 71;
    }
  }

  /**
   * Encoded strings indexed by the slot decryptString computes; a null slot decodes to an empty
   * string.
   */
  private static final String[] setKey;
  /**
   * Decoded results, filled lazily and parallel to setKey.
   */
  private static final String[] stringCache;

  static {
    // Both packed sources append into this one 34-slot array in order, so the second source's
    // entries follow the first's.
    String[] strings = new String[34];
    int count = 0;

    String packed = "";
    int packedLength = packed.length();
    // The first segment's length is fixed here; each later segment's length is the character that
    // follows the previous segment.
    int segmentLength = 37;
    int position = -1;
    while (packedLength > 0) {
      position++;
      // After incrementing, position skips the length character and points at the first character
      // of the segment.
      char[] chars = packed.substring(position, position + segmentLength).toCharArray();
      int n = 0;
      do {
        // Each character is XORed with 4 combined with the mask for its place in the cycle of
        // seven.
        chars[n] = (char)(chars[n] ^ (4 ^ segmentMask(n % 7)));
        n++;
      } while (n < chars.length);
      strings[count++] = new String(chars).intern();
      // Stops once the position after a segment reaches the end; otherwise the character there
      // becomes the next segment's length.
      if ((position += segmentLength) >= packedLength) {
        break;
      }
      segmentLength = packed.charAt(position);
    }

    packed = "";
    packedLength = packed.length();
    // The second packed source repeats the same scheme with a starting length of 18 and the
    // constant 94.
    segmentLength = 18;
    position = -1;
    while (packedLength > 0) {
      position++;
      char[] chars = packed.substring(position, position + segmentLength).toCharArray();
      int n = 0;
      do {
        chars[n] = (char)(chars[n] ^ (94 ^ segmentMask(n % 7)));
        n++;
      } while (n < chars.length);
      strings[count++] = new String(chars).intern();
      if ((position += segmentLength) >= packedLength) {
        break;
      }
      segmentLength = packed.charAt(position);
    }

    // The cache is sized to match the table so each slot has one cached result.
    setKey = strings;
    stringCache = new String[34];
  }
}
