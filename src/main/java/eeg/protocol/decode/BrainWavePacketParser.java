/*
 * Reassembles framed packets from a byte stream fed one byte at a time, and turns each verified
 * frame into a raw-sample, gravity or band-power callback. feedByte runs a state machine over SYNC
 * SYNC LEN PAYLOAD CHECKSUM. It fills the shared buffer and a running byte sum, then calls
 * parseFrame once a frame is complete and its check passes. Only payload lengths 4, 7 and 32 are
 * accepted, and 32-byte frames may be extended by optional fields read after the checksum.
 * parseFrame reads buffer and payloadLength as feedByte left them, so it must run right after a
 * completed frame.
 */
package eeg.protocol.decode;

import app.log.LogUtil;
import com.elririo.bluetoothconnect.bean.BrainWave;
import com.elririo.bluetoothconnect.bean.Gravity;
import com.elririo.bluetoothconnect.classic.listener.EEGPowerDataListener;
import eeg.protocol.core.connect.Connection;
import eeg.protocol.core.util.HistoryBuffer;
import eeg.protocol.core.util.PairDecoder;

/**
 * 连续原始字节流解析器
 * 处理数据包结构：SYNC SYNC LEN PAYLOAD CHECKSUM；
 * 解析脑波数据、原始数据和重力数据
 */
public class BrainWavePacketParser implements ByteConsumer {

  // 同步字段
  private static final int STATE_WAIT_SYNC1 = 1;
  private static final int STATE_WAIT_SYNC2 = 2;
  // 数据长度
  private static final int STATE_READ_LEN   = 3;
  private static final int STATE_READ_PAYLOAD = 4;
  private static final int STATE_READ_CHECKSUM= 5;
  // 重力数据包的第二个校验字节
  private static final int STATE_READ_SECOND_CHECKSUM = 6;
  // 校验和之后的附加字段
  private static final int STATE_CHECK_REMAINING_BYTES = 7;
  private static final int STATE_READ_REMAINING = 8;
  // 重力数据载荷长度
  private static final int GRAVITY_PACKET_LENGTH=7;
  // 原始数据载荷长度
  private static final int RAW_PACKET_LENGTH=4;

  // 接口
  public EEGPowerDataListener eegListener;
  public Connection statusListener;
  public String macAddress;

  // 当前状态
  public int state = STATE_WAIT_SYNC1;
  public int payloadLength;
  /**
   * LEN is one byte, so a payload is at most 255 bytes and an extended frame reaches 39; 1024
   * leaves room for both.
   */
  public byte[] buffer = new byte[1024];
  public int bufferIndex;
  public int checksumSum;
  public int receivedChecksum;

  // 重力数据包的第一个校验字节
  public int firstCheck;

  // 假连接检测
  public HistoryBuffer history=new HistoryBuffer();

  public BrainWavePacketParser(
      EEGPowerDataListener eegListener,
      Connection statusListener,
      String macAddress) {
    this.eegListener = eegListener;
    this.statusListener = statusListener;
    this.macAddress = macAddress;
  }

  @Override
  public synchronized int feedByte(byte inByte) {
    int value = inByte & 0xFF;
    switch (state) {
      case STATE_WAIT_SYNC1:
        if(value == 0xAA) {
          state=STATE_WAIT_SYNC2;
        }
        break;
      case STATE_WAIT_SYNC2:
        if(value == 0xAA) {
          state=STATE_READ_LEN;
        } else {
          state=STATE_WAIT_SYNC1;
        }
        break;
      case STATE_READ_LEN:
        // A LEN of 0 still stores one byte before moving to the checksum state, and that frame is
        // then dropped as an unsupported length.
        payloadLength=value;
        bufferIndex=0;
        checksumSum=0;
        state=STATE_READ_PAYLOAD;
        break;
      case STATE_READ_PAYLOAD:
        buffer[bufferIndex++]=inByte;
        checksumSum += value;
        if(bufferIndex >= payloadLength) {
          state=STATE_READ_CHECKSUM;
        }
        break;
      case STATE_READ_CHECKSUM:
        // Gravity frames skip the single check byte and move on to the two-byte check. Any length
        // other than 4, 7 or 32 is dropped here without reporting an error.
        if(payloadLength==GRAVITY_PACKET_LENGTH){
          firstCheck=value;
          state=STATE_READ_SECOND_CHECKSUM;
          break;
        }else if(payloadLength!=32&&payloadLength!=RAW_PACKET_LENGTH){
          state=STATE_WAIT_SYNC1;
          break;
        }
        // 数据包校验
        receivedChecksum=value;
        // The checksum is the low byte of the inverted payload sum: bytes summing to 0x1F3 need
        // 0x0C, since ~0x1F3 ends in 0x0C.
        if (receivedChecksum != ((~checksumSum)&0xFF)) {
          state=STATE_WAIT_SYNC1;
          return -2;
        }
        if (payloadLength==RAW_PACKET_LENGTH){
          state=STATE_WAIT_SYNC1;
          parseFrame();
          return 1;
        }
        // A 32-byte frame is not parsed yet, because the next byte decides whether trailing fields
        // follow.
        state= STATE_CHECK_REMAINING_BYTES;
        break;
      case STATE_READ_SECOND_CHECKSUM:
        state=STATE_WAIT_SYNC1;
        // 检查两个校验字节
        int[] checks=PairDecoder.computeChecksum(buffer,payloadLength);
        if(checks[0]==firstCheck&&checks[1]==value){
          parseFrame();
          return 1;
        }
        return -2;
        // 校验和之后可能附带以 0x06 开头的字段，读到第 36 个字节
      case STATE_CHECK_REMAINING_BYTES:
        // Without a 0x06 right after the checksum, the frame ends here and that byte is not
        // payload. If it is 0xAA it counts as the first sync byte of the next packet, so it is not
        // lost.
        if(bufferIndex==32&&value!=0x06){
          parseFrame();
          state=value==0xAA?STATE_WAIT_SYNC2:STATE_WAIT_SYNC1;
          return 1;
        }
        // Growing payloadLength with each appended byte lets parseFrame walk the extra fields.
        // Once 0x06 is seen, the next three bytes are taken without checking and fill indexes 32
        // to 35.
        payloadLength++;
        buffer[bufferIndex++]=inByte;
        if(bufferIndex>=36){
          state=STATE_READ_REMAINING;
        }
        break;
      case STATE_READ_REMAINING:
        if(bufferIndex==36&&value!=0x08){
          // 没有以 0x08 开头的字段则到此为止
          parseFrame();
          state=value==0xAA?STATE_WAIT_SYNC2:STATE_WAIT_SYNC1;
          return 1;
        }
        payloadLength++;
        buffer[bufferIndex++]=inByte;
        // Three more bytes (0x08, hardware version, grind) complete the frame at index 39.
        if(bufferIndex>=39){
          state=STATE_WAIT_SYNC1;
          parseFrame();
          return 1;
        }
        break;
    }
    return 0;
  }

  public final void parseFrame() {
    int idx = 0;
    // 初始化各字段
    int signal=0;
    int att=0;
    int med=0;
    int ap=0;
    int delta=0;
    int theta=0;
    int lowAlpha=0;
    int highAlpha=0;
    int lowBeta=0;
    int highBeta=0;
    int lowGamma=0;
    int middleGamma=0;
    int batteryCapacity=0;
    int grind=0;
    int hardwareVersion=0;
    // 有效载荷
    while (idx < payloadLength) {
      int code = buffer[idx++] & 0xFF;
      int len = 1;
      // In 32-byte and extended frames, codes above 0x7F are followed by a length byte, while
      // lower codes carry one value byte.
      if (payloadLength>=32){
        if (code > 0x7F) {
          len = buffer[idx++] & 0xFF;
        }
      }else{
        if(payloadLength==RAW_PACKET_LENGTH&&code==0x80){
          len=buffer[idx++]&0xFF;
          if(len==2){
            // The high byte is not masked, so its sign carries through: 0xFF, 0x38 gives -256 |
            // 0x38 = -200.
            int signedValue=(buffer[idx]<<8)|(buffer[idx+1]&0xFF);
            if (signedValue > 32768) { // short 有符号，取补码
              signedValue -= 65536;
            }
            if (eegListener!=null){
              eegListener.onRawData(macAddress,signedValue);
              state=STATE_WAIT_SYNC1;
              return;
            }
          }
          // Reached when len is not 2 or no listener is set, and then the sample bytes are
          // skipped.
          idx+=len;
        }else if(payloadLength==GRAVITY_PACKET_LENGTH&&code==0x03){
          // Coordinates come from fixed offsets after the 0x03 code, big-endian, cast to short to
          // keep their sign. The first pair is assigned to Y and the second to X.
          short gravityX= (short)(((buffer[1]&0xFF)<<8)|buffer[2]&0xFF);
          short gravityY= (short)(((buffer[3]&0xFF)<<8)|buffer[4]&0xFF);
          short gravityZ= (short)(((buffer[5]&0xFF)<<8)|buffer[6]&0xFF);
          Gravity gravity=new Gravity();
          gravity.X=gravityY;
          gravity.Y=gravityX;
          gravity.Z=gravityZ;
          if(eegListener!=null){
            eegListener.onGravity(macAddress,gravity);
            state=STATE_WAIT_SYNC1;
          }
          return;
        }
        // Any other code in a short frame advances only past the code byte.
        continue;
      }

      switch (code) {
        case 0x02: // 信号质量
          signal = buffer[idx] & 0xFF;
          idx += len;
          break;
        case 0x03:
          idx += len;
          break;
        case 0x04: // ATTENTION
          att = buffer[idx] & 0xFF;
          idx += len;
          break;
        case 0x05: // MEDITATION
          med = buffer[idx] & 0xFF;
          idx += len;
          break;
        case 0x06:
          ap = buffer[idx] & 0xFF;
          idx += len;
          break;
        case 0x07: // battery capacity
          batteryCapacity = buffer[idx] & 0xFF;
          idx += len;
          break;
        case 0x83: // 波段
          // Eight bands of three big-endian bytes each. Any other length skips the block and
          // leaves all bands at 0.
          if (len == 24) {
            // 每波占用 3 个字节
            delta = combine24(buffer[idx]&0xFF, buffer[idx+1]&0xFF, buffer[idx+2]&0xFF);
            theta = combine24(buffer[idx+3]&0xFF, buffer[idx+4]&0xFF, buffer[idx+5]&0xFF);
            lowAlpha = combine24(buffer[idx+6]&0xFF, buffer[idx+7]&0xFF, buffer[idx+8]&0xFF);
            highAlpha = combine24(buffer[idx+9]&0xFF, buffer[idx+10]&0xFF, buffer[idx+11]&0xFF);
            lowBeta = combine24(buffer[idx+12]&0xFF, buffer[idx+13]&0xFF, buffer[idx+14]&0xFF);
            highBeta = combine24(buffer[idx+15]&0xFF, buffer[idx+16]&0xFF, buffer[idx+17]&0xFF);
            lowGamma = combine24(buffer[idx+18]&0xFF, buffer[idx+19]&0xFF, buffer[idx+20]&0xFF);
            middleGamma = combine24(buffer[idx+21]&0xFF, buffer[idx+22]&0xFF, buffer[idx+23]&0xFF);
          }
          idx += len;
          break;
        case 0x08: // 硬件版本和 grind
          // Here 0x08 has no length byte and always consumes exactly two value bytes, matching the
          // three bytes read after the checksum.
          hardwareVersion = buffer[idx++] & 0xFF;
          grind = buffer[idx++] & 0xFF;
          break;
        case 0x84:
          // 0x84 and 0x85 blocks are skipped only at their expected lengths; otherwise idx stays
          // right after the length byte.
          if (len == 5) {
            idx += len;
          }
          break;
        case 0x85:
          if (len == 3) {
            idx += len;
          }
          break;
        default:
          // 未知代码：不跳过其数据
          break;
      }
    }
    // Raw and gravity frames have already reported or lacked a listener, so no BrainWave is built
    // for them.
    if(payloadLength<32){
      return;
    }
    // 组装 BrainWave 对象
    if (eegListener != null) {
      BrainWave wave = new BrainWave();
      wave.delta = delta;
      wave.theta  = theta;
      wave.lowAlpha  = lowAlpha;
      wave.highAlpha = highAlpha;
      wave.lowBeta   = lowBeta;
      wave.highBeta  = highBeta;
      wave.lowGamma  = lowGamma;
      wave.middleGamma = middleGamma;
      wave.signal    = signal;
      wave.att       = att;
      wave.med       = med;
      wave.ap        = ap;
      wave.batteryCapacity = batteryCapacity;
      wave.hardwareversion= hardwareVersion;
      wave.grind = grind;
      eegListener.onBrainWavedata(macAddress, wave);

      state = STATE_WAIT_SYNC1;
      // 信号为 0 且连续 10 个数据包的 att/med 未同时变化时视为假连接
      boolean dead = false;
      // history.bufferIndex counts signal-0 frames in which att or med repeated. Any nonzero
      // signal, or a change in both values, resets it to 0, and reaching 10 flags the link, so
      // writes only ever use indexes 0 to 9. Example: ten signal-0 frames all with att 0 and med 0
      // set dead on the tenth.
      if (signal != 0) {
        // 不为0则将计数置零
        history.bufferIndex=0;
      } else {
        // 检测是否为死设备
        history.attValues[history.bufferIndex]=att;
        history.medValues[history.bufferIndex]=med;
        // att 和 med 都与上一个不同则重新计数
        if (history.bufferIndex>0&&history.attValues[history.bufferIndex-1]!=att&&history.medValues[history.bufferIndex-1]!=med){
          history.bufferIndex=0;
        }else{
          if (++history.bufferIndex>=10){
            history.bufferIndex=0;
            dead=true;
          }
        }
      }
      if(dead){
        if(statusListener!=null) {
          LogUtil.logError("test","假连接");
          statusListener.onStatus(macAddress);
        }
      }
    }
  }

  public final int combine24(int b1, int b2, int b3) {
    // Joins three bytes big-endian: 0x01, 0x02, 0x03 gives 0x010203, which is 66051.
    return ((b1<<16)|(b2<<8)|b3) & 0xFFFFFF;
  }

}
