/*
 * Holds a cardholder's bank details as four string fields, each with a plain getter and setter and
 * no checks. Every field stays null until it is set, and anything else comes from BaseData.
 */
package cn.bribetec.mby.data;

/**
 * 持卡人实体类
 */
public class BankCardData extends BaseData {

	private String bank_no;

	private String bank_address;

	private String bank_open;

	private String bank_name;

	public String getBank_address() {
		return bank_address;
	}

	public String getBank_name() {
		return bank_name;
	}

	public String getBank_no() {
		return bank_no;
	}

	public String getBank_open() {
		return bank_open;
	}

	public void setBank_address(String bank_address) {
		this.bank_address = bank_address;
	}

	public void setBank_name(String bank_name) {
		this.bank_name = bank_name;
	}

	public void setBank_no(String bank_no) {
		this.bank_no = bank_no;
	}

	public void setBank_open(String bank_open) {
		this.bank_open = bank_open;
	}

}
