/*
 * A plain holder for one ticket's printable fields, all kept as Strings behind getters and
 * setters, so no number or date parsing happens here; the field names match the keys of the
 * argument map the tests send on posPrint.
 */
package com.renlalix.aungbarlay.model;

/**
 * The ticket that the Dart side asks to print on posPrint.
 */
public class TicketInfo {
    /**
     * A comma-separated list such as "1,2,3" in the tests; PosPrintTest expects more than three
     * entries to switch to a taller ticket template.
     */
    private String tickets;
    private String totalAmount;
    /**
     * PosPrintTest expects a short value such as "AB-2026" to make posPrint answer -1 and send
     * nothing, while "AB-2026-0001-77" prints.
     */
    private String billOrder;
    private String drawPeriod;
    private String customerName;
    private String customerNo;
    private String customerNrc;
    private String buyingTime;
    private String channelPayment;
    /**
     * The start of the QR payload: PosPrintTest finds the QR data as this value followed by
     * "tickets=...&msisdn=...&billOrder=...&channel=...".
     */
    private String linkQr;

    public String getTickets() {
        return tickets;
    }

    public void setTickets(String tickets) {
        this.tickets = tickets;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getBillOrder() {
        return billOrder;
    }

    public void setBillOrder(String billOrder) {
        this.billOrder = billOrder;
    }

    public String getDrawPeriod() {
        return drawPeriod;
    }

    public void setDrawPeriod(String drawPeriod) {
        this.drawPeriod = drawPeriod;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerNo() {
        return customerNo;
    }

    public void setCustomerNo(String customerNo) {
        this.customerNo = customerNo;
    }

    public String getCustomerNrc() {
        return customerNrc;
    }

    public void setCustomerNrc(String customerNrc) {
        this.customerNrc = customerNrc;
    }

    public String getBuyingTime() {
        return buyingTime;
    }

    public void setBuyingTime(String buyingTime) {
        this.buyingTime = buyingTime;
    }

    public String getChannelPayment() {
        return channelPayment;
    }

    public void setChannelPayment(String channelPayment) {
        this.channelPayment = channelPayment;
    }

    public String getLinkQr() {
        return linkQr;
    }

    public void setLinkQr(String linkQr) {
        this.linkQr = linkQr;
    }
}
