/*
 * Plain holder for one SMS billing order as filled by SmsPayment.createOrder, plus counters and a
 * timestamp for tracking it. toString renders the order fields as labeled lines for display or
 * logging.
 */
package unnamed;

public final class PaymentInfo {
    public String freeNumber;
    public String freeContent;
    public String feeNumber;
    public String feeContent;
    /**
     * Number of messages, computed as amount divided by unitPrice.
     */
    public int count;
    public int unitPrice;
    public boolean isFree;
    public String feeTip;
    public int pending;
    public int retries;
    public long timestamp;

    /**
     * String fields start empty, not null, so toString prints blank values before an order fills
     * them.
     */
    public PaymentInfo() {
        this.freeNumber = "";
        this.freeContent = "";
        this.feeNumber = "";
        this.feeContent = "";
        this.feeTip = "";
        this.pending = 0;
        this.retries = 0;
    }

    /**
     * Prints each order field on its own labeled line, with a blank line after the fee tip;
     * isFree, pending, retries and timestamp are not included.
     */
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append((new StringBuffer("免费号码:")).append(this.freeNumber).append("\n").toString());
        sb.append((new StringBuffer("免费内容:")).append(this.freeContent).append("\n").toString());
        sb.append((new StringBuffer("收费号码:")).append(this.feeNumber).append("\n").toString());
        sb.append((new StringBuffer("收费内容:")).append(this.feeContent).append("\n").toString());
        sb.append((new StringBuffer("收费条数:")).append(this.count).append("\n").toString());
        sb.append((new StringBuffer("收费单价:")).append(this.unitPrice).append("\n").toString());
        sb.append((new StringBuffer("收费提示语:")).append(this.feeTip).append("\n\n").toString());
        return sb.toString();
    }
}
