// Stand-in for the channel's web service, used for tests and local runs: the small HTML pages the
// app shows in its web views (create account, reviews, checkout, chat, account and project pages).
// Pages hand results back to the app by navigating to isdtablet:// addresses or calling its JS bridge.
package shop;

import com.google.gson.JsonObject;
import shop.ShopServer.Reply;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static shop.Shop.money;
import static shop.Shop.s;
import static shop.Shop.trim;

final class Pages {
    static final String CSS = "body{font-family:sans-serif;margin:16px;color:#222}h1{font-size:22px;color:#2c3e50}"
            + "label{display:block;margin:8px 0}input,textarea,select{width:100%;padding:6px;font-size:16px}"
            + "button{margin-top:12px;padding:8px 20px;font-size:16px}.error{color:#c0392b}.review{border-bottom:1px solid #ddd}"
            + "table{border-collapse:collapse;width:100%}td{padding:4px;border-bottom:1px solid #eee}";
    private final Shop shop;

    Pages(Shop shop) { this.shop = shop; }

    static String esc(String v) {
        return v == null ? "" : v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
    static String enc(String v) {
        try { return URLEncoder.encode(v == null ? "" : v, "UTF-8").replace("+", "%20"); }
        catch (UnsupportedEncodingException e) { throw new IllegalStateException(e); }
    }
    private Reply page(String title, String body) {
        return Reply.html(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title><link rel=\"stylesheet\" href=\"" + shop.base + "/css/tablet.css\"></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>");
    }
    private static String field(String label, String name, String type, String value) {
        return "<label>" + esc(label) + "<input type=\"" + type + "\" name=\"" + name + "\" value=\"" + esc(value) + "\"></label>";
    }
    private static String hidden(String name, String value) { return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + esc(value) + "\">"; }
    private static String error(String e) { return e == null ? "" : "<p class=\"error\">" + esc(e) + "</p>"; }
    /** A page that hands a result to the app by going to an isdtablet: address at once (with a link as well). */
    private Reply toApp(String title, String message, String appUrl) {
        return page(title, "<p>" + esc(message) + "</p><p><a id=\"next\" href=\"" + esc(appUrl) + "\">Continue</a></p>"
                + "<script>window.location.href=document.getElementById('next').href;</script>");
    }
    private static String loginLink(String code) {
        return "<p><a id=\"login\" href=\"isdtablet://section/login?bvauthenticateuser=true&amp;productId=" + esc(code) + "\">Sign in to write a review</a></p>";
    }

    /** registerURL: the create-account form; on success it goes to isdtablet://account/created?username=..&pass=.. */
    Reply register(Map<String, String> form) {
        String err = null;
        if (form != null && (err = shop.register(form)) == null)
            return toApp("Account created", "Welcome, " + trim(form.get("DisplayName")) + ". Signing you in.",
                    "isdtablet://account/created?username=" + enc(trim(form.get("Email"))) + "&pass=" + enc(form.get("Password")));
        Map<String, String> f = form == null ? new HashMap<String, String>() : form;
        return page("Create an account", error(err) + "<form method=\"post\" action=\"" + shop.base + "/register\">"
                + field("Email address", "Email", "email", f.get("Email")) + field("Password (6 characters or more)", "Password", "password", "")
                + field("Display name", "DisplayName", "text", f.get("DisplayName")) + field("Full name", "Name", "text", f.get("Name"))
                + "<button type=\"submit\">Create account</button></form>");
    }

    /** ratingsURL: a product's reviews, with a sign-in link (isdtablet://section/login?..) or a link to write one. */
    Reply reviews(String code, Map<String, String> q) {
        JsonObject p = shop.products.get(code);
        if (p == null) return Reply.notFound();
        String token = q.get("accessToken");
        List<JsonObject> rs = shop.reviews(code);
        double sum = 0;
        for (JsonObject r : rs) sum += Shop.i(r, "rating", 0);
        StringBuilder b = new StringBuilder("<p id=\"summary\">" + (rs.isEmpty() ? "No reviews yet." : String.format(java.util.Locale.ROOT,
                "%.1f out of 5 from %d reviews.", sum / rs.size(), rs.size())) + "</p>");
        for (JsonObject r : rs)
            b.append("<div class=\"review\"><p>").append(Shop.i(r, "rating", 0)).append(" out of 5: <b>").append(esc(s(r, "title")))
                    .append("</b></p><p>").append(esc(s(r, "text"))).append("</p><p>by ").append(esc(s(r, "author"))).append("</p></div>");
        b.append(shop.user("token", token) != null ? "<p><a id=\"write\" href=\"" + shop.base + "/addtabletreviews?loggedIn=true&amp;accessToken="
                + enc(token) + "&amp;productId=" + code + "\">Write a review</a></p>" : loginLink(code));
        return page("Reviews of " + s(p, "name"), b.toString());
    }

    /** The add-review page (the app turns .../tabletreviews/CODE into .../addtabletreviews and appends its queries). */
    Reply addReview(Map<String, String> q, String err) {
        String code = q.get("productId"), token = q.get("accessToken");
        JsonObject p = code == null ? null : shop.products.get(code);
        if (p == null) return Reply.notFound();
        if (shop.user("token", token) == null) return page("Write a review", "<p>Please sign in first.</p>" + loginLink(code));
        StringBuilder stars = new StringBuilder("<label>Rating<select name=\"rating\">");
        for (int k = 5; k >= 1; k--) stars.append("<option value=\"").append(k).append("\">").append(k).append("</option>");
        return page("Review " + s(p, "name"), error(err) + "<form method=\"post\" action=\"" + shop.base + "/addtabletreviews\">"
                + hidden("productId", code) + hidden("accessToken", token) + stars + "</select></label>"
                + field("Title", "title", "text", q.get("title")) + "<label>Your review<textarea name=\"text\">" + esc(q.get("text"))
                + "</textarea></label><button type=\"submit\">Submit review</button></form>");
    }
    Reply postReview(Map<String, String> f) {
        JsonObject u = shop.user("token", f.get("accessToken"));
        String code = f.get("productId");
        int rating = trim(f.get("rating")).matches("[1-5]") ? Integer.parseInt(trim(f.get("rating"))) : 0;
        if (u == null || !shop.products.containsKey(code) || rating == 0 || trim(f.get("title")).isEmpty() || trim(f.get("text")).isEmpty())
            return addReview(f, "Please give a rating, a title and your review.");
        shop.addReview(code, s(u, "displayName"), rating, trim(f.get("title")), trim(f.get("text")));
        return Reply.redirect(shop.base + "/tabletreviews/" + code + "?loggedIn=true&accessToken=" + enc(f.get("accessToken")));
    }

    /** checkoutURL: the basket and a delivery form; placing the order empties the basket and calls the app's
     *  JS bridge (checkoutComplete() of the object named Android, or WebCheckoutInterface). */
    @SuppressWarnings("unchecked")
    Reply checkout(String id, Map<String, String> form) {
        String err = null;
        if (form != null) {
            Map<String, Object> order = trim(form.get("Name")).isEmpty() || trim(form.get("Address")).isEmpty() ? null
                    : shop.placeOrder(id, trim(form.get("Name")), trim(form.get("Address")));
            if (order != null) return page("Order placed", "<p>Thank you, " + esc(trim(form.get("Name"))) + ". Your order number is <b id=\"order\">"
                    + order.get("OrderNumber") + "</b>.</p><script>var names=['Android','WebCheckoutInterface'];"
                    + "for(var i=0;i<names.length;i++){var o=window[names[i]];if(o&&o.checkoutComplete){o.checkoutComplete();break;}}</script>");
            err = "Please enter your name and delivery address.";
        }
        Map<String, Object> basket = shop.getBasket(id);
        List<Map<String, Object>> items = (List<Map<String, Object>>) basket.get("BasketItems");
        if (items.isEmpty()) return page("Checkout", "<p id=\"empty\">Your basket is empty.</p>");
        StringBuilder b = new StringBuilder(error(err) + "<table>");
        for (Map<String, Object> it : items)
            b.append("<tr><td>").append(it.get("Quantity")).append(" x ").append(esc((String) it.get("StyleDescription"))).append(" ")
                    .append(esc((String) it.get("VariantCombinedDescription"))).append("</td><td>").append(shop.currency()).append(money((Double) it.get("Total"))).append("</td></tr>");
        b.append("<tr><td>P&amp;P</td><td>").append(shop.currency()).append(money((Double) basket.get("TotalPostageAndPackaging")))
                .append("</td></tr><tr><td><b>Total</b></td><td><b>").append(shop.currency()).append(money((Double) basket.get("OrderTotal"))).append("</b></td></tr></table>");
        Map<String, String> f = form == null ? new HashMap<String, String>() : form;
        return page("Checkout", b + "<form method=\"post\" action=\"" + shop.base + "/checkout/" + esc(id) + "\">" + field("Name", "Name", "text", f.get("Name"))
                + "<label>Delivery address<textarea name=\"Address\">" + esc(f.get("Address")) + "</textarea></label>"
                + field("Card number", "Card", "text", "") + "<button type=\"submit\">Place order</button></form>");
    }

    /** accountMenu "Edit profile": saving goes to isdtablet://account/updated?DisplayName=..; Cancel to
     *  isdtablet://account/cancel; an unknown token to isdtablet://account/fail. */
    Reply editProfile(Map<String, String> f, boolean save) {
        String token = f.get("token");
        JsonObject u = shop.user("token", token);
        if (u == null) return toApp("Edit profile", "Please sign in again to edit your profile.", "isdtablet://account/fail");
        String err = null;
        if (save && (err = shop.editProfile(token, f.get("DisplayName"), f.get("Name"))) == null)
            return toApp("Profile saved", "Your profile has been updated.", "isdtablet://account/updated?DisplayName=" + enc(trim(f.get("DisplayName"))));
        return page("Edit profile", error(err) + "<p>" + esc(s(u, "email")) + "</p><form method=\"post\" action=\"" + shop.base + "/account/edit\">"
                + hidden("token", token) + field("Display name", "DisplayName", "text", save ? f.get("DisplayName") : s(u, "displayName"))
                + field("Full name", "Name", "text", save ? f.get("Name") : s(u, "name")) + "<button type=\"submit\">Save</button></form>"
                + "<p><a id=\"cancel\" href=\"isdtablet://account/cancel\">Cancel</a></p>");
    }

    /** chatURL (formatted with the customer token, empty for guests): the messages so far and a form to send one. */
    Reply chat(Map<String, String> form, String token) {
        JsonObject u = shop.user("token", token);
        String self = shop.base + "/chat?token=" + enc(token);
        if (form != null && !trim(form.get("message")).isEmpty()) {
            shop.say(u != null ? s(u, "displayName") : trim(form.get("name")).isEmpty() ? "Guest" : trim(form.get("name")), trim(form.get("message")));
            return Reply.redirect(self);
        }
        StringBuilder b = new StringBuilder("<div id=\"messages\">");
        for (String[] msg : shop.chat()) b.append("<p><b>").append(esc(msg[0])).append(":</b> ").append(esc(msg[1])).append("</p>");
        return page("Live chat", b + "</div><form method=\"post\" action=\"" + esc(self) + "\">"
                + (u != null ? "<p>Chatting as " + esc(s(u, "displayName")) + "</p>" : field("Your name", "name", "text", ""))
                + field("Message", "message", "text", "") + "<button type=\"submit\">Send</button></form>");
    }

    /** Plain information pages (login links, account submenu, the link promotion). */
    Reply info(String name) {
        JsonObject p = name == null ? null : shop.data.getAsJsonObject("pages").getAsJsonObject(name);
        return p == null ? Reply.notFound() : page(s(p, "title"), s(p, "html"));
    }

    /** projectStepView: the steps for club members (a known token), the teaser otherwise. */
    Reply steps(String name, String token) {
        JsonObject p = shop.project(name);
        if (p == null) return Reply.notFound();
        StringBuilder b = new StringBuilder("<p>" + esc(s(p, "intro")) + "</p>");
        if (shop.user("token", token) != null) {
            b.append("<ol id=\"steps\">");
            for (String st : Shop.strings(p, "steps")) b.append("<li>").append(esc(st)).append("</li>");
            b.append("</ol><p>").append(esc(s(p, "members"))).append("</p>");
        } else b.append("<p id=\"members-only\">").append(esc(s(p, "nonMembers"))).append(" Sign in to see every step.</p>");
        return page(s(p, "name") + ": step by step", b.toString());
    }

    /** projectWebPage: the project's public page (the address the app shares). */
    Reply project(String name) {
        JsonObject p = shop.project(name);
        if (p == null) return Reply.notFound();
        StringBuilder b = new StringBuilder(s(p, "header") + "<p><img src=\"" + shop.img("project", Shop.slug(s(p, "name")) + "-1") + "\" alt=\"\"></p><ul>");
        for (String c : Shop.strings(p, "products"))
            b.append("<li>").append(esc(s(shop.products.get(c), "name"))).append(", ").append(shop.currency()).append(money(Shop.d(shop.products.get(c), "price"))).append("</li>");
        return page(s(p, "name"), b + "</ul><p>" + esc(s(p, "intro")) + "</p>");
    }
}
