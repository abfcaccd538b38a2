/*
 * Persists one payment record per game, user, package and version in the device record store. load
 * and save share one layout in record 1: an int pending, followed by the remaining payment fields
 * only when pending is below version. Both methods open the store through openStore, which builds
 * the name and creates the store if needed, and both close it before returning.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreUtil {
	private static RecordStore openStore(String gameName, String userId, String curPackage, String feeCode, int version) {
		RecordStore rs = null;
		try {
			String name = buildStoreName(gameName, userId, curPackage, feeCode, version);

			// The first true creates the store if it does not exist, and AUTHMODE_ANY with
			// writable true lets other MIDlet suites write to it. Any failure yields null.
			rs = RecordStore.openRecordStore(name, true,
					RecordStore.AUTHMODE_ANY, true);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return rs;
	}

	private static String buildStoreName(String gameName, String userId, String curPackage, String feeCode, int version) {
		// An empty or null package becomes 00, and feeCode takes no part in the name. For example,
		// game g, user u, no package and version 3 give dcngu003.
		if (curPackage == null || curPackage.length() == 0)
			curPackage = "00";
		if (feeCode != null)
			feeCode.length();
		StringBuffer buffer = new StringBuffer();
		buffer.append("dcn").append(gameName).append(userId).append(curPackage).append(version);
		return buffer.toString();
	}

	public static PaymentInfo load(String gameName, String userId, String curPackage, String feeCode, int version) {
		RecordStore rs = openStore(gameName, userId, curPackage, feeCode, version);
		if (rs == null)
			return null;

		PaymentInfo ret = null;
		try {
			// An empty store also returns null, and the finally block still closes the store.
			if (rs.getNumRecords() == 0)
				return null;

			byte[] data = new byte[rs.getRecordSize(1)];

			int dataLen = rs.getRecord(1, data, 0);

			ByteArrayInputStream bais = new ByteArrayInputStream(data, 0,
					dataLen);
			DataInputStream dis = new DataInputStream(bais);

			ret = new PaymentInfo();
			ret.pending = dis.readInt();

			// The data.length > 4 test requires bytes beyond the leading int before the full
			// payment fields are read.
			if (ret.pending < version && data.length > 4) {
				ret.unitPrice = dis.readInt();
				ret.feeNumber = dis.readUTF();
				ret.feeContent = dis.readUTF();
				ret.feeTip = dis.readUTF();
				ret.count = dis.readInt();
				ret.freeNumber = dis.readUTF();
				ret.freeContent = dis.readUTF();
				ret.isFree = dis.readBoolean();
				ret.retries = dis.readInt();
				ret.timestamp = dis.readLong();
			}

			bais.close();
			dis.close();

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return ret;
	}

	public static void save(PaymentInfo payment, String gameName, String userId, String curPackage, String feeCode, int version) {
		RecordStore rs = openStore(gameName, userId, curPackage, feeCode, version);
		if (rs != null) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);

				dos.writeInt(payment.pending);
				// This condition must match the one in load, or load would read fields from a
				// record that lacks them.
				if (payment.pending < version) {
					dos.writeInt(payment.unitPrice);
					dos.writeUTF(payment.feeNumber);
					dos.writeUTF(payment.feeContent);
					dos.writeUTF(payment.feeTip);
					dos.writeInt(payment.count);
					dos.writeUTF(payment.freeNumber);
					dos.writeUTF(payment.freeContent);
					dos.writeBoolean(payment.isFree);
					dos.writeInt(payment.retries);
					dos.writeLong(payment.timestamp);
				}

				byte[] data = baos.toByteArray();

				// A new store gets its first record added; later saves overwrite record 1, which
				// is the record load reads.
				if (rs.getNumRecords() == 0)
					rs.addRecord(data, 0, data.length);
				else
					rs.setRecord(1, data, 0, data.length);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreNotOpenException e) {
					e.printStackTrace();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}

			}
		}
	}
}
