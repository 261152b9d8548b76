/*
 * Stand-in for the DRB API's records and rules, served by ApiReplacement under /drb/: customers
 * with their codes, the sellable items, pending and completed sales with their tenders, pass plans,
 * club plans and prepaid codes (wallet, vacuum time, gifts). State is kept in memory.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.ApiReplacement.Refusal;
import stubserver.ApiReplacement.Reply;

import static stubserver.ApiReplacement.num;
import static stubserver.ApiReplacement.utc;

final class DrbBackEnd {

    private static final String[] PROFILE = {"FirstName", "MI", "LastName", "SearchName", "PrimaryPhone", "Email",
            "Address1", "Address2", "City", "State", "Zip", "DoNotMail"};

    private final JSONObject catalogue;
    private final Map<Long, Customer> customers = new LinkedHashMap<>();
    private final Map<Long, Sale> sales = new HashMap<>();
    /** Prepaid code to balance. */
    private final Map<String, Double> prepaids = new HashMap<>();
    private long nextCustomerId = 1001, nextSaleId = 50001, nextTemporaryCode = 200001, nextPrepaidCode = 9000001;

    private static final class Customer {
        final long id;
        final JSONObject profile = new JSONObject();
        String code;
        final List<String> otherCodes = new ArrayList<>();
        PassPlan passPlan;
        ClubPlan clubPlan;

        Customer(long id) {
            this.id = id;
        }

        boolean hasCode(String value) {
            return value.equalsIgnoreCase(code) || otherCodes.stream().anyMatch(value::equalsIgnoreCase);
        }
    }

    private static final class PassPlan {
        JSONObject item;
        /** Stored status; Discontinued and CC Expiring are derived from it when read. */
        String status;
        long nextRecharge;
        String last4;
        int exp;
        int uses;
    }

    private static final class ClubPlan {
        JSONObject item;
        int washCredits;
        long expires;
    }

    private static final class Line {
        JSONObject item;
        int quantity;
        /** Set for wallet, vacuum and gift items. */
        String prepaidCode;
        double previous;
        double change;
    }

    private static final class Sale {
        final long id;
        final Customer customer;
        final List<Line> lines;
        double total;
        boolean completed;

        Sale(long id, Customer customer, List<Line> lines) {
            this.id = id;
            this.customer = customer;
            this.lines = lines;
        }
    }

    DrbBackEnd(JSONObject catalogue) throws JSONException {
        this.catalogue = catalogue;
        JSONArray seeds = catalogue.getJSONArray("Customers");
        for (int i = 0; i < seeds.length(); i++) {
            JSONObject s = seeds.getJSONObject(i);
            Customer c = new Customer(s.getLong("Id"));
            c.code = s.getString("Code");
            JSONArray codes = s.optJSONArray("AdditionalCustomerCodes");
            for (int k = 0; codes != null && k < codes.length(); k++) {
                c.otherCodes.add(codes.getString(k));
            }
            copyProfile(s, c);
            JSONObject pass = s.optJSONObject("PassPlan");
            if (pass != null) {
                c.passPlan = new PassPlan();
                c.passPlan.item = item(pass.getInt("SlotNumber"));
                c.passPlan.status = pass.optString("PlanStatus", "Current");
                c.passPlan.nextRecharge = monthsAhead(1);
                c.passPlan.last4 = pass.getString("Last4");
                c.passPlan.exp = pass.getInt("Exp");
                c.passPlan.uses = pass.optInt("Uses");
            }
            JSONObject club = s.optJSONObject("ClubPlan");
            if (club != null) {
                c.clubPlan = new ClubPlan();
                c.clubPlan.item = item(club.getInt("SlotNumber"));
                c.clubPlan.washCredits = club.optInt("WashCredits");
                c.clubPlan.expires = monthsAhead(c.clubPlan.item.optInt("Months", 12));
            }
            customers.put(c.id, c);
            nextCustomerId = Math.max(nextCustomerId, c.id + 1);
        }
    }

    Reply handle(String method, List<String> p, JSONObject body) throws JSONException {
        String first = p.isEmpty() ? "" : p.get(0);
        int n = p.size();
        if (method.equals("GET")) {
            if (first.equals("items") && n == 1) {
                JSONArray items = new JSONArray();
                JSONArray all = catalogue.getJSONArray("Items");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject item = all.getJSONObject(i);
                    items.put(new JSONObject().put("SlotNumber", item.getInt("SlotNumber")).put("ItemName", item.getString("Item"))
                            .put("Amount", num(item.getDouble("Amount"))).put("ItemType", item.getString("PlanType")));
                }
                return ok(new JSONObject().put("Items", items));
            } else if (first.equals("customer") && (n == 2 || n == 3)) {
                return ok(new JSONObject().put("Customer", customerJson(byCode(p.get(1), n == 3 ? p.get(2) : null))));
            } else if (first.equals("passplan") && n == 2) {
                return ok(new JSONObject().put("PassPlan", passPlanJson(passPlanOf(byId(p.get(1))))));
            } else if (first.equals("clubplan") && n == 2) {
                return ok(new JSONObject().put("ClubPlan", clubPlanJson(clubPlanOf(byId(p.get(1))))));
            } else if (first.equals("prepaid") && n == 3 && p.get(1).equals("balance")) {
                Double balance = prepaids.get(p.get(2));
                if (balance == null) {
                    throw new Refusal(404, "No data found for prepaid code " + p.get(2));
                }
                return ok(new JSONObject().put("Prepaid", new JSONObject().put("Code", p.get(2)).put("Balance", num(balance))));
            } else if (first.equals("command") && n == 4 && p.get(1).equals("new-passplan-lookup")) {
                return passPlanLookup(p.get(2), p.get(3));
            } else if (first.equals("command") && n == 4 && p.get(1).equals("new-clubplan-lookup")) {
                Customer c = byCode(p.get(2), p.get(3));
                return ok(new JSONObject().put("Customer", customerJson(c)).put("ClubPlan", clubPlanJson(clubPlanOf(c))));
            }
        } else if (first.equals("customer") && n == 1 && method.equals("PUT")) {
            return createCustomer(body.getJSONObject("Customer"));
        } else if (first.equals("customer") && n == 1 && method.equals("POST")) {
            return updateCustomer(body.getJSONObject("Customer"));
        } else if (first.equals("sale") && n == 1 && method.equals("PUT")) {
            Sale sale = newSale(fromBody(body), body.getJSONObject("SaleRequest").optJSONArray("Items"));
            sales.put(sale.id, sale);
            return ok(new JSONObject().put("Sale", saleJson(sale)));
        } else if (first.equals("sale") && n == 1 && method.equals("POST")) {
            JSONObject request = body.getJSONObject("SaleRequest");
            Sale sale = sales.get(request.optLong("Id"));
            if (sale == null) {
                throw new Refusal(404, "Invalid sale id " + request.opt("Id"));
            } else if (sale.completed) {
                throw new Refusal(409, "Duplicate sale: sale " + sale.id + " is already completed");
            }
            complete(sale, request.optJSONObject("TenderData"));
            return ok(new JSONObject().put("Sale", saleJson(sale)));
        } else if (first.equals("passplan") && n == 1 && method.equals("PATCH")) {
            return changePassPlan(body);
        } else if (first.equals("passplan") && n == 2 && p.get(1).equals("creditcard") && method.equals("PATCH")) {
            PassPlan plan = passPlanOf(fromBody(body));
            JSONObject tender = body.optJSONObject("TenderData");
            if (tender == null) {
                throw new Refusal(400, "The request has no TenderData");
            }
            checkCard(tender);
            plan.last4 = last4(tender);
            plan.exp = tender.optInt("Exp");
            if (plan.status.equals("CC Declined") || plan.status.equals("CC Unpaid")) {
                plan.status = "Current";
            }
            return ok(new JSONObject().put("PassPlan", passPlanJson(plan)));
        } else if (first.equals("passplan") && n == 1 && method.equals("DELETE")) {
            PassPlan plan = passPlanOf(fromBody(body));
            String status = status(plan);
            if (!status.equals("Current") && !status.equals("CC Expiring") && !status.equals("CC Declined")) {
                throw new Refusal(409, "The pass plan is " + status + " and cannot be cancelled");
            }
            plan.status = "Discontinuing";
            return ok(new JSONObject().put("PassPlan", passPlanJson(plan)));
        }
        return Reply.error(404, "Not found");
    }

    private static Reply ok(JSONObject body) {
        return Reply.json(200, body);
    }

    /** PUT customer: a new customer with a new Id, and the given code or a new temporary "W-" code. */
    private Reply createCustomer(JSONObject request) throws JSONException {
        String code = request.optString("Code"), extra = request.optString("AdditionalCustomerCode");
        checkCodeFree(code, null);
        checkCodeFree(extra, null);
        Customer c = new Customer(nextCustomerId++);
        c.code = code.isEmpty() ? "W-" + nextTemporaryCode++ : code;
        if (!extra.isEmpty() && !c.hasCode(extra)) {
            c.otherCodes.add(extra);
        }
        copyProfile(request, c);
        customers.put(c.id, c);
        return ok(new JSONObject().put("Customer", customerJson(c).put("CreationType", "NewCode")));
    }

    /** POST customer: changes the profile, the code and adds an additional code of the customer Id. */
    private Reply updateCustomer(JSONObject request) throws JSONException {
        Customer c = fromBody(new JSONObject().put("Customer", request));
        String code = request.optString("Code"), extra = request.optString("AdditionalCustomerCode");
        if (!code.isEmpty() && !code.equalsIgnoreCase(c.code)) {
            checkCodeFree(code, c);
            c.otherCodes.removeIf(code::equalsIgnoreCase);
            c.code = code;
        }
        if (!extra.isEmpty() && !c.hasCode(extra)) {
            checkCodeFree(extra, c);
            c.otherCodes.add(extra);
        }
        copyProfile(request, c);
        return ok(new JSONObject().put("Customer", customerJson(c).put("Updated", true)));
    }

    private void checkCodeFree(String code, Customer owner) {
        for (Customer c : customers.values()) {
            if (!code.isEmpty() && c != owner && c.hasCode(code)) {
                throw new Refusal(409, "CustomerCode " + code + " is already in use");
            }
        }
    }

    private static void copyProfile(JSONObject from, Customer c) throws JSONException {
        for (String key : PROFILE) {
            if (from.has(key)) {
                c.profile.put(key, from.get(key));
            }
        }
    }

    private static JSONObject customerJson(Customer c) throws JSONException {
        JSONObject out = new JSONObject().put("Id", c.id).put("Code", c.code);
        for (String key : PROFILE) {
            if (c.profile.has(key)) {
                out.put(key, c.profile.get(key));
            }
        }
        return out.put("AdditionalCustomerCodes", new JSONArray(c.otherCodes));
    }

    /** The customer holding the code (main or additional), with that last name when one is given. */
    private Customer byCode(String code, String lastName) {
        for (Customer c : customers.values()) {
            if (c.hasCode(code) && (lastName == null || lastName.equalsIgnoreCase(c.profile.optString("LastName")))) {
                return c;
            }
        }
        throw new Refusal(404, "Customer not found for code " + code);
    }

    private Customer byId(String id) {
        Customer c = id.matches("\\d{1,18}") ? customers.get(Long.valueOf(id)) : null;
        if (c == null) {
            throw new Refusal(404, "Customer not found for Id " + id);
        }
        return c;
    }

    /** The customer named by {"Customer":{"Id":..}} in a request body. */
    private Customer fromBody(JSONObject body) {
        JSONObject customer = body.optJSONObject("Customer");
        if (customer == null || !customer.has("Id")) {
            throw new Refusal(400, "The request names no Customer Id");
        }
        Customer c = customers.get(customer.optLong("Id"));
        if (c == null) {
            throw new Refusal(404, "No customer found with Id " + customer.opt("Id"));
        }
        return c;
    }

    private JSONObject item(int slot) throws JSONException {
        JSONArray all = catalogue.getJSONArray("Items");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("SlotNumber") == slot) {
                return all.getJSONObject(i);
            }
        }
        throw new Refusal(404, "No item in slot " + slot);
    }

    private static PassPlan passPlanOf(Customer c) {
        if (c.passPlan == null) {
            throw new Refusal(404, "No auto recharge plan found for customer " + c.id);
        }
        return c.passPlan;
    }

    private static ClubPlan clubPlanOf(Customer c) {
        if (c.clubPlan == null) {
            throw new Refusal(404, "No data found: customer " + c.id + " has no club plan");
        }
        return c.clubPlan;
    }

    /** A discontinuing plan ends at its recharge date; a card ending before that date is expiring. */
    private static String status(PassPlan plan) {
        if (plan.status.equals("Discontinuing") && System.currentTimeMillis() >= plan.nextRecharge) {
            return "Discontinued";
        } else if (plan.status.equals("Current") && plan.last4 != null && cardEnd(plan.exp) <= plan.nextRecharge) {
            return "CC Expiring";
        }
        return plan.status;
    }

    private static JSONObject passPlanJson(PassPlan plan) throws JSONException {
        JSONObject out = new JSONObject().put("PlanName", plan.item.getString("Item")).put("SlotNumber", plan.item.getInt("SlotNumber"))
                .put("PlanStatus", status(plan)).put("NextRechargeDate", utc(plan.nextRecharge)).put("Uses", plan.uses);
        if (plan.last4 != null) {
            out.put("CreditCardAccount", "x" + plan.last4);
        }
        return out;
    }

    private static JSONObject clubPlanJson(ClubPlan plan) throws JSONException {
        return new JSONObject().put("PlanName", plan.item.getString("Item")).put("SlotNumber", plan.item.getInt("SlotNumber"))
                .put("WashCredits", plan.washCredits).put("Status", System.currentTimeMillis() >= plan.expires ? "Expired" : "Active")
                .put("PlanExp", utc(plan.expires));
    }

    /** Card digits must match the plan's card; the status decides between the plan and 402, 409 or 410. */
    private Reply passPlanLookup(String code, String last4) throws JSONException {
        if (!last4.matches("\\d{4}")) {
            throw new Refusal(400, "The last four card digits must be four digits");
        }
        Customer c = byCode(code, null);
        PassPlan plan = passPlanOf(c);
        if (!last4.equals(plan.last4)) {
            throw new Refusal(404, "Customer not found for code " + code + " with a card ending in " + last4);
        }
        String status = status(plan);
        if (status.equals("Discontinued")) {
            throw new Refusal(410, "The pass plan is discontinued");
        } else if (status.equals("Discontinuing")) {
            throw new Refusal(409, "The pass plan is discontinuing");
        } else if (status.equals("CC Unpaid") || status.equals("Terminated")) {
            throw new Refusal(402, "The pass plan is no longer active: " + status);
        }
        return ok(new JSONObject().put("Customer", customerJson(c)).put("PassPlan", passPlanJson(plan)));
    }

    /** A pending sale priced from the catalogue; wallet, vacuum and gift items get a prepaid code. */
    private Sale newSale(Customer c, JSONArray items) throws JSONException {
        if (items == null || items.length() == 0) {
            throw new Refusal(400, "Empty sale: the sale request has no items");
        }
        List<Line> lines = new ArrayList<>();
        double total = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject request = items.getJSONObject(i);
            Line line = new Line();
            line.item = item(request.getInt("SlotNumber"));
            line.quantity = Math.max(1, request.optInt("Quantity", 1));
            total += line.item.getDouble("Amount") * line.quantity;
            if (line.item.getString("PlanType").matches("Wallet|Vacuum|Gift")) {
                String code = request.optString("PrepaidCode");
                if (!code.isEmpty() && !prepaids.containsKey(code)) {
                    throw new Refusal(404, "No data found for prepaid code " + code);
                }
                line.prepaidCode = code.isEmpty() ? String.valueOf(nextPrepaidCode++) : code;
                line.previous = prepaids.getOrDefault(line.prepaidCode, 0.0);
                line.change = (line.item.getDouble("Amount") + line.item.optDouble("Bonus", 0)) * line.quantity;
            }
            lines.add(line);
        }
        Sale sale = new Sale(nextSaleId++, c, lines);
        sale.total = total;
        return sale;
    }

    /**
     * Takes the tender and applies the sale: a pass plan (re)starts with the card, a club plan
     * starts or replaces the old one keeping its wash credits, a prepaid code gets amount + bonus.
     */
    private void complete(Sale sale, JSONObject tender) throws JSONException {
        boolean credit = tender != null && tender.optString("TenderType").equals("Credit");
        if (credit) {
            checkCard(tender);
        } else if (sale.total > 0) {
            throw new Refusal(400, "Sale " + sale.id + " totals " + num(sale.total) + " and needs a Credit tender");
        }
        Customer c = sale.customer;
        for (Line line : sale.lines) {
            String kind = line.item.getString("PlanType");
            if (kind.equals("Pass Plan")) {
                PassPlan plan = new PassPlan();
                plan.item = line.item;
                plan.status = "Current";
                plan.nextRecharge = monthsAhead(1);
                if (credit) {
                    plan.last4 = last4(tender);
                    plan.exp = tender.optInt("Exp");
                } else if (c.passPlan != null) {
                    plan.last4 = c.passPlan.last4;
                    plan.exp = c.passPlan.exp;
                }
                c.passPlan = plan;
            } else if (kind.equals("Club Plan")) {
                ClubPlan plan = new ClubPlan();
                plan.item = line.item;
                plan.washCredits = c.clubPlan != null && System.currentTimeMillis() < c.clubPlan.expires ? c.clubPlan.washCredits : 0;
                plan.expires = monthsAhead(line.item.optInt("Months", 12));
                c.clubPlan = plan;
            } else if (line.prepaidCode != null) {
                line.previous = prepaids.getOrDefault(line.prepaidCode, 0.0);
                prepaids.put(line.prepaidCode, line.previous + line.change);
            }
        }
        sale.completed = true;
    }

    /** PATCH passplan: a completed sale that moves the customer's pass plan to the requested one. */
    private Reply changePassPlan(JSONObject body) throws JSONException {
        Customer c = fromBody(body);
        passPlanOf(c);
        JSONObject request = body.getJSONObject("SaleRequest");
        Sale sale = newSale(c, request.optJSONArray("Items"));
        for (Line line : sale.lines) {
            if (!line.item.getString("PlanType").equals("Pass Plan")) {
                throw new Refusal(400, "Slot " + line.item.getInt("SlotNumber") + " is not a pass plan");
            }
        }
        complete(sale, request.optJSONObject("TenderData"));
        sales.put(sale.id, sale);
        return ok(new JSONObject().put("Sale", saleJson(sale)));
    }

    private static JSONObject saleJson(Sale sale) throws JSONException {
        JSONArray items = new JSONArray(), prepaidList = new JSONArray();
        for (Line line : sale.lines) {
            double price = line.item.getDouble("Amount");
            items.put(new JSONObject().put("SlotNumber", line.item.getInt("SlotNumber")).put("ItemName", line.item.getString("Item"))
                    .put("Quantity", line.quantity).put("PackageAmount", num(price)).put("Amount", num(price * line.quantity)));
            if (line.prepaidCode != null) {
                prepaidList.put(new JSONObject().put("Code", line.prepaidCode).put("PreviousBalance", num(line.previous))
                        .put("AmountChanged", num(line.change)).put("CurrentBalance", num(line.previous + line.change)));
            }
        }
        return new JSONObject().put("Id", sale.id).put("CustomerId", sale.customer.id).put("Total", num(sale.total))
                .put("Status", sale.completed ? "Completed" : "Pending").put("SaleItems", items).put("SalePrepaids", prepaidList);
    }

    /** Refuses a card whose number fails the Luhn check, whose MMYY expiry has passed, or whose CVV is malformed. */
    private static void checkCard(JSONObject tender) {
        String number = String.valueOf(tender.opt("AcctNum"));
        boolean valid = number.matches("\\d{13,19}");
        int sum = 0;
        for (int i = 0; valid && i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? digit : (digit * 2 > 9 ? digit * 2 - 9 : digit * 2);
        }
        if (!valid || sum % 10 != 0) {
            throw new Refusal(400, "Invalid card number");
        }
        int exp = tender.optInt("Exp", -1);
        if (exp / 100 < 1 || exp / 100 > 12 || cardEnd(exp) <= System.currentTimeMillis()) {
            throw new Refusal(400, "Expired card");
        }
        int cvvLength = number.startsWith("34") || number.startsWith("37") ? 4 : 3;
        if (!tender.optString("Cvv").matches("\\d{" + cvvLength + "}")) {
            throw new Refusal(400, "Invalid CVV");
        }
    }

    private static String last4(JSONObject tender) {
        String number = String.valueOf(tender.opt("AcctNum"));
        return number.substring(number.length() - 4);
    }

    /** First instant after the card's expiry month (Exp is MMYY as a number, e.g. 527 for 05/27). */
    private static long cardEnd(int exp) {
        return LocalDate.of(2000 + exp % 100, exp / 100, 1).plusMonths(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    private static long monthsAhead(int months) {
        return LocalDate.now(ZoneOffset.UTC).plusMonths(months).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }
}
