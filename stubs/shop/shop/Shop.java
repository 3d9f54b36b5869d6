// Stand-in for the channel's web service, used for tests and local runs: the shop's data and rules
// (catalogue, schedule, baskets, customers, reviews, craft projects), worked out from shop-data.json.
// Answers have the JSON shapes of the app's model classes (com.welvirix.model).
package shop;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.*;

final class Shop {
    static final String[] FILTER_TYPES = {"Craft", "SkillLevel", "TimeToComplete", "Rating"};

    final JsonObject data;
    final String base, rel;            // "http://127.0.0.1:<port>" and the same without "http:"
    final JsonElement startup;
    final Map<String, JsonObject> products = new LinkedHashMap<>();
    private final List<JsonObject> users = new ArrayList<>();
    private final Map<String, List<JsonObject>> reviews = new HashMap<>();
    private final Map<Integer, Basket> baskets = new HashMap<>();
    private final List<Map<String, Object>> orders = new ArrayList<>();
    private final List<String[]> chat = new ArrayList<>();
    private int nextBasket = 1001, nextOrder = 50001;
    private long nextItem = 1;

    Shop(JsonObject data, String base) {
        this.data = data;
        this.base = base;
        this.rel = base.substring(base.indexOf("//"));
        this.startup = withBase(data.get("config").deepCopy());
        for (JsonElement e : data.getAsJsonArray("products")) {
            JsonObject p = e.getAsJsonObject();
            products.put(s(p, "code"), p);
            List<JsonObject> r = new ArrayList<>();
            if (p.has("reviews")) for (JsonElement x : p.getAsJsonArray("reviews")) r.add(x.getAsJsonObject());
            reviews.put(s(p, "code"), r);
        }
        for (JsonElement e : data.getAsJsonArray("users")) users.add(e.getAsJsonObject().deepCopy());
    }

    // ---- helpers ----
    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
    static double d(JsonObject o, String k) { String v = s(o, k); return v == null ? 0 : Double.parseDouble(v); }
    static int i(JsonObject o, String k, int def) {
        try { String v = s(o, k); return v == null ? def : Integer.parseInt(v.trim()); } catch (NumberFormatException e) { return def; }
    }
    static List<String> strings(JsonObject o, String k) {
        List<String> out = new ArrayList<>();
        if (o != null && o.has(k)) for (JsonElement e : o.getAsJsonArray(k)) out.add(e.getAsString());
        return out;
    }
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }
    static String money(double v) { return String.format(Locale.ROOT, "%.2f", v); }
    static double round(double v) { return Math.round(v * 100) / 100.0; }
    static String trim(String v) { return v == null ? "" : v.trim(); }
    static long now() { return System.currentTimeMillis() / 1000; }
    static ZoneId zone() { return ZoneId.systemDefault(); }
    static String slug(String name) { return name.replaceAll("\\s", "-"); }
    String img(String kind, String name) { return base + "/img/" + kind + "/" + name + ".png"; }
    String currency() { return s(startup.getAsJsonObject(), "currencySymbol"); }

    /** Puts this server's base in front of every "/path" string of the data file's config. */
    private JsonElement withBase(JsonElement e) {
        if (e.isJsonObject()) for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) x.setValue(withBase(x.getValue()));
        else if (e.isJsonArray()) for (int k = 0; k < e.getAsJsonArray().size(); k++) e.getAsJsonArray().set(k, withBase(e.getAsJsonArray().get(k)));
        else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) return new JsonPrimitive(url(e.getAsString()));
        return e;
    }
    String url(String path) { return path.startsWith("/") && !path.startsWith("//") ? base + path : path; }

    // ---- catalogue ----
    /** One size/colour combination; serialised as FullProduct.Variants. */
    static final class Variant {
        String Variant1Description, ISISProductCode, Variant1Code, Variant2Description, Variant2Code, Variant1SwatchUrl, Variant2SwatchUrl, StockLevel;
        boolean IsLowStock;
        int ISISVariant1Id, ISISVariant2Id;
        transient boolean available;
        String fullCodes() { return Variant1Code + "~" + ISISVariant1Id + "|" + Variant2Code + "~" + ISISVariant2Id; }
    }

    List<Variant> variants(JsonObject p) {
        List<String> sizes = strings(p, "sizes"), colours = strings(p, "colours"), soldOut = strings(p, "soldOut"), low = strings(p, "lowStock");
        if (sizes.isEmpty()) sizes = Collections.singletonList("No Size");
        if (colours.isEmpty()) colours = Collections.singletonList("No Colour");
        List<Variant> out = new ArrayList<>();
        for (int a = 0; a < sizes.size(); a++) for (int b = 0; b < colours.size(); b++) {
            Variant v = new Variant();
            v.Variant1Description = sizes.get(a); v.Variant1Code = code(sizes.get(a)); v.ISISVariant1Id = 101 + a;
            v.Variant2Description = colours.get(b); v.Variant2Code = code(colours.get(b)); v.ISISVariant2Id = 201 + b;
            v.Variant1SwatchUrl = "";
            v.Variant2SwatchUrl = colours.get(b).equals("No Colour") ? "" : rel + "/img/swatch/" + v.Variant2Code + ".png";
            v.ISISProductCode = String.format(Locale.ROOT, "%s.%02d", s(p, "code"), out.size() + 1);
            String key = sizes.get(a) + "/" + colours.get(b);
            v.available = i(p, "stockstatus", 1) != 0 && !soldOut.contains(key);
            v.IsLowStock = low.contains(key);
            v.StockLevel = !v.available ? "Out of stock" : v.IsLowStock ? "Low stock" : "In stock";
            out.add(v);
        }
        return out;
    }
    static String code(String text) {
        String c = text.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        return c.length() > 6 ? c.substring(0, 6) : c;
    }

    List<Object> videos(JsonObject p) {
        List<Object> out = new ArrayList<>();
        if (p.has("videos")) for (JsonElement e : p.getAsJsonArray("videos")) {
            String ref = s(e.getAsJsonObject(), "ref");
            out.add(m("VideoRefId", ref, "VideoFileId", out.size() + 1, "VideoFileURL", base + "/stream/product/" + ref + ".mp4"));
        }
        return out.isEmpty() ? null : out;   // the app expects no list at all when there are no videos
    }

    /** FullProduct; httpImages gives Images with "http:" (the project detail's products are shown as they are). */
    Map<String, Object> fullProduct(String code, boolean httpImages) {
        JsonObject p = products.get(code);
        if (p == null) return null;
        double price = d(p, "price"), was = d(p, "was");
        List<Object> images = new ArrayList<>(), productImages = new ArrayList<>();
        for (int k = 1; k <= i(p, "images", 1); k++) {
            String path = "/img/product/" + code + "-" + k;
            images.add((httpImages ? base : rel) + path + ".png");
            productImages.add(m("StandardImageUrl", rel + path + ".png", "GridImageUrl", rel + path + "-grid.png"));
        }
        List<Variant> all = variants(p), available = new ArrayList<>();
        for (Variant v : all) if (v.available) available.add(v);
        JsonObject g = p.getAsJsonObject("guarantee");
        List<String> flexi = strings(p, "flexiPay");
        String plan = g == null ? "<p>No replacement plan is offered for this product.</p>"
                : "<p>Add " + i(g, "years", 1) + " more years of cover for " + currency() + money(d(g, "price")) + " per item.</p>";
        List<Object> promos = new ArrayList<>();
        for (int k = 0; k < data.getAsJsonArray("promotions").size(); k++) {
            JsonObject pr = data.getAsJsonArray("promotions").get(k).getAsJsonObject();
            if (code.equals(s(pr, "product"))) promos.add(m("Id", k + 1, "Name", s(pr, "title"), "HTML", "<p>" + Pages.esc(s(pr, "content")) + "</p>"));
        }
        return m("IsisStyleCode", code, "IsisStyleId", Integer.parseInt(code), "Name", s(p, "name"), "Headline", s(p, "headline"),
                "IsInStock", !available.isEmpty(), "InternationalDeliveryAvailable", false,
                "PricingModel", m("ShowPreviousPrice", was > 0, "ShowClubMemberPrice", false, "ShowPostageAndPackaging", true,
                        "PreviousPrice", was, "PreviousPriceSavingPercent", was > 0 ? Math.round((was - price) * 100 / was) : 0,
                        "Price", price, "ClubMemberPrice", 0, "ClubMemberPriceSavingPercent", 0, "PostageAndPackaging", d(p, "postage")),
                "FlexiPayModel", flexi.isEmpty() ? null : m("HeaderText", "Flexi-pay: spread the cost", "FlexiPayPlans", flexi),
                "ProductReplacementPlan", g == null ? m("IsAvailable", false, "Quantity", 1) : m("Quantity", 1, "PlanCover", i(g, "years", 1),
                        "Price", d(g, "price"), "TotalPriceForQuantity", d(g, "price"), "HasBeenAddedToBasket", false, "IsAvailable", true,
                        "FlexiPayAvailable", false, "IsisStyleCode", s(g, "code")),
                "Images", images, "ProductImages", productImages, "ProductVideos", videos(p),
                "Variants", all, "AvailableVariants", available,
                "Tabs", Arrays.asList(m("Header", "<h3>Description</h3>", "ContentMarkup", s(p, "description")),
                        m("Header", "<h3>Delivery and returns</h3>", "ContentMarkup", s(data, "deliveryText")),
                        m("Header", "<h3>Product replacement plan</h3>", "ContentMarkup", plan)),
                "TagManProduct", m("Id", code, "Name", s(p, "name"), "ProductCode", code, "Price", price, "Tax", round(price / 6),
                        "CategoryId", s(p, "category"), "Quantity", 1, "OriginalPrice", was > 0 ? was : price),
                "BazaarVoiceStarRatingsModel", m(), "MinQuantity", i(p, "min", 1), "MaxQuantity", i(p, "max", 10),
                "ApplicablePromotions", promos);
    }

    /** Product, as listed in a show's items. */
    Map<String, Object> item(String code, long start, long end) {
        JsonObject p = products.get(code);
        return m("itemcode", Integer.parseInt(code), "description", s(p, "name"), "price", money(d(p, "price")),
                "imagethumbnail", img("product", code + "-1"), "rating", p.has("rating") ? d(p, "rating") : -1, "quantity", 1,
                "airtimes", Collections.singletonList(m("startseconds", start, "endseconds", end)),
                "ProductVideos", videos(p), "stockstatus", i(p, "stockstatus", 1));
    }

    Map<String, Object> productVod(String ref) {
        for (JsonObject p : products.values()) if (p.has("videos")) for (JsonElement e : p.getAsJsonArray("videos")) {
            JsonObject v = e.getAsJsonObject();
            if (!ref.equals(s(v, "ref"))) continue;
            List<Object> enc = new ArrayList<>();
            for (int rate : new int[]{1200, 600}) enc.add(m("bitrate", rate, "links", m("adaptiveHls", base + "/stream/product/" + ref + "-" + rate + ".m3u8")));
            return m("authenticated", false, "stream_available", true,
                    "streams", m("title", s(v, "title"), "synopsis", s(v, "synopsis"), "poster", img("poster", ref), "encodings", enc));
        }
        return null;
    }

    Map<String, Object> promotion(int n) {
        if (n < 1 || n > data.getAsJsonArray("promotions").size()) return null;
        JsonObject p = data.getAsJsonArray("promotions").get(n - 1).getAsJsonObject();
        return m("Title", s(p, "title"), "Content", s(p, "content"), "Image", img("promo", String.valueOf(n)),
                "Link", p.has("link") ? url(s(p, "link")) : null, "Product", s(p, "product"));
    }

    /** Pick of the day: the data file's list, one a day in turn. */
    Map<String, Object> pick() {
        List<String> codes = strings(data, "pickOfTheDay");
        return fullProduct(codes.get(LocalDate.now(zone()).getDayOfYear() % codes.size()), false);
    }

    // ---- schedule ----
    static final class Show { JsonObject slot; long start, end; String id; }

    /** A day's shows from the weekly plan: each runs until the next starts, the last until midnight. */
    List<Show> shows(LocalDate day) {
        JsonObject plan = data.getAsJsonObject("weeklyPlan");
        String dow = day.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH);
        List<JsonElement> slots = new ArrayList<>();
        (plan.has(dow) ? plan.getAsJsonArray(dow) : plan.getAsJsonArray("default")).forEach(slots::add);
        List<Show> out = new ArrayList<>();
        for (int k = 0; k < slots.size(); k++) {
            Show sh = new Show();
            sh.slot = slots.get(k).getAsJsonObject();
            LocalTime t = LocalTime.parse(s(sh.slot, "start"));
            sh.start = day.atTime(t).atZone(zone()).toEpochSecond();
            sh.end = k + 1 < slots.size() ? day.atTime(LocalTime.parse(s(slots.get(k + 1).getAsJsonObject(), "start"))).atZone(zone()).toEpochSecond()
                    : day.plusDays(1).atStartOfDay(zone()).toEpochSecond();
            sh.id = day.format(DateTimeFormatter.BASIC_ISO_DATE) + "-" + t.format(DateTimeFormatter.ofPattern("HHmm"));
            out.add(sh);
        }
        return out;
    }
    Show show(String id) {
        try {
            for (Show sh : shows(LocalDate.parse(id.substring(0, 8), DateTimeFormatter.BASIC_ISO_DATE))) if (sh.id.equals(id)) return sh;
        } catch (RuntimeException e) { /* not a show id */ }
        return null;
    }
    Show onAir() {
        long t = now();
        for (Show sh : shows(LocalDate.now(zone()))) if (sh.start <= t && t < sh.end) return sh;
        return null;
    }
    /** The stream of a show: its recording once it has ended, the live stream while on air, none before. */
    String stream(Show sh) {
        long t = now();
        return sh.end <= t ? base + "/stream/vod/" + sh.id + ".m3u8" : sh.start <= t ? base + "/stream/live.m3u8" : null;
    }

    Map<String, Object> programme(Show sh) {
        String st = stream(sh);
        return m("title", s(sh.slot, "title"), "description", s(sh.slot, "description"), "showId", sh.id, "uvid", sh.id,
                "imagethumbnail", img("show", sh.id), "showstarttime", sh.start, "showendtime", sh.end,
                "hasproducttimes", String.valueOf(!strings(sh.slot, "products").isEmpty()), "presenters", strings(sh.slot, "presenters"),
                "streamurl", st == null ? null : m("http_m3u", st));
    }

    /** LiveShowInfo of a show; its products air one after another, in equal parts of the show. */
    Map<String, Object> showInfo(Show sh) {
        if (sh == null) return m("success", false, "time", now());
        List<String> codes = strings(sh.slot, "products");
        List<Object> items = new ArrayList<>();
        long part = codes.isEmpty() ? 0 : (sh.end - sh.start) / codes.size();
        for (int k = 0; k < codes.size(); k++) items.add(item(codes.get(k), sh.start + k * part, sh.start + (k + 1) * part));
        String st = stream(sh);
        return m("success", st != null, "time", now(), "showstarttime", sh.start, "showendtime", sh.end, "showId", sh.id,
                "title", s(sh.slot, "title"), "description", s(sh.slot, "description"), "imagethumbnail", img("show", sh.id),
                "presenters", strings(sh.slot, "presenters"), "items", items, "streamurl", st == null ? null : m("http_m3u", st));
    }

    /** Programmes for today + offset; "date" is that calendar day's midnight UTC, in seconds. */
    Map<String, Object> epg(int offset) {
        if (Math.abs(offset) > i(data, "scheduleDays", 14)) return m("success", false, "name", s(data, "channel"), "time", now());
        LocalDate day = LocalDate.now(zone()).plusDays(offset);
        List<Object> ps = new ArrayList<>();
        for (Show sh : shows(day)) ps.add(programme(sh));
        return m("success", true, "name", s(data, "channel"), "date", day.atStartOfDay(ZoneOffset.UTC).toEpochSecond(), "time", now(), "programmes", ps);
    }

    /** Catch-up: every show that has ended, today and the days before (catchUpDays in all), newest first. */
    List<Object> catchUp() {
        List<Object> out = new ArrayList<>();
        LocalDate today = LocalDate.now(zone());
        for (int k = 0; k < i(data, "catchUpDays", 3); k++) {
            List<Show> day = shows(today.minusDays(k));
            for (int j = day.size() - 1; j >= 0; j--) if (day.get(j).end <= now()) out.add(programme(day.get(j)));
        }
        return out;
    }
    Map<String, Object> vod() { return m("time", now(), "success", true, "vod", catchUp()); }

    /** Featured: the data file's clips (no show id, played from their own stream) and the two latest shows. */
    Map<String, Object> featured() {
        List<Object> out = new ArrayList<>();
        int k = 1;
        for (JsonElement e : data.getAsJsonArray("featuredVod")) {
            JsonObject c = e.getAsJsonObject();
            out.add(m("title", s(c, "title"), "description", s(c, "description"), "imagethumbnail", img("show", "featured-" + k),
                    "showstarttime", 0, "showendtime", 0, "presenters", strings(c, "presenters"),
                    "streamurl", m("http_m3u", base + "/stream/featured/" + k++ + ".m3u8")));
        }
        List<Object> latest = catchUp();
        out.addAll(latest.subList(0, Math.min(2, latest.size())));
        return m("time", now(), "success", true, "vod", out);
    }

    // ---- customers ----
    synchronized JsonObject user(String key, String value) {
        for (JsonObject u : users)
            if (value != null && (key.equals("email") ? value.trim().equalsIgnoreCase(s(u, key)) : value.equals(s(u, key)))) return u;
        return null;
    }

    Map<String, Object> signin(JsonObject b) {
        String name = trim(s(b, "UserName")), pw = s(b, "Password");
        if (name.isEmpty() || pw == null || pw.isEmpty()) return m("Success", false, "Description", "Please enter your email address and password.");
        JsonObject u = user("email", name) != null ? user("email", name) : user("email", name.replace('+', ' '));
        if (u == null) return m("Success", false, "Description", "We could not find an account for " + name + ".");
        if (!pw.equals(s(u, "password"))) return m("Success", false, "Description", "The password you entered is incorrect.");
        return m("Success", true, "Customer", m("CustomerToken", s(u, "token"), "DisplayName", s(u, "displayName"), "Name", s(u, "name")));
    }

    Map<String, Object> forgotPassword(JsonObject b) {
        JsonObject u = user("email", s(b, "Email"));
        return u == null ? m("Success", false, "Description", "We could not find an account for " + trim(s(b, "Email")) + ".")
                : m("Success", true, "Description", "A password reminder has been sent to " + s(u, "email") + ".");
    }

    /** Creates a customer from the register form; answers the reason it could not, or null. */
    synchronized String register(Map<String, String> f) {
        String email = trim(f.get("Email")), pw = f.get("Password"), display = trim(f.get("DisplayName"));
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return "Please enter a valid email address.";
        if (pw == null || pw.length() < 6) return "Your password must have at least 6 characters.";
        if (display.isEmpty()) return "Please choose a display name.";
        if (user("email", email) != null) return "There is already an account for " + email + ".";
        JsonObject u = new JsonObject();
        u.addProperty("email", email); u.addProperty("password", pw); u.addProperty("displayName", display);
        u.addProperty("name", trim(f.get("Name")).isEmpty() ? display : trim(f.get("Name")));
        u.addProperty("token", "tok-" + UUID.randomUUID().toString().substring(0, 8));
        users.add(u);
        return null;
    }

    synchronized String editProfile(String token, String display, String name) {
        JsonObject u = user("token", token);
        if (u == null) return "Please sign in again.";
        if (trim(display).isEmpty()) return "Please enter a display name.";
        u.addProperty("displayName", trim(display));
        if (!trim(name).isEmpty()) u.addProperty("name", trim(name));
        return null;
    }

    Map<String, Object> alerts(String token) {
        List<Object> a = new ArrayList<>();
        if (user("token", token) != null) for (JsonElement e : data.getAsJsonArray("alerts")) {
            JsonObject x = e.getAsJsonObject();
            a.add(m("Id", s(x, "id"), "Title", s(x, "title"), "Content", s(x, "content"), "Date", LocalDate.now(zone()).toString(), "IsRead", false));
        }
        return m("Alerts", a);
    }

    synchronized List<JsonObject> reviews(String code) { return new ArrayList<>(reviews.get(code)); }
    synchronized void addReview(String code, String author, int rating, String title, String text) {
        JsonObject r = new JsonObject();
        r.addProperty("author", author); r.addProperty("rating", rating); r.addProperty("title", title); r.addProperty("text", text);
        reviews.get(code).add(0, r);
    }

    synchronized List<String[]> chat() { return new ArrayList<>(chat); }
    synchronized void say(String who, String text) { chat.add(new String[]{who, text}); }

    // ---- baskets ----
    static final class Item { long id; String style; Variant v; int qty; boolean plan; }
    static final class Basket { final int id; final List<Item> items = new ArrayList<>(); Basket(int id) { this.id = id; } }

    private Basket basket(String id) {
        try { return baskets.get(Integer.parseInt(trim(id))); } catch (NumberFormatException e) { return null; }
    }

    synchronized Map<String, Object> getBasket(String id) {
        Basket b = basket(id);
        if (b == null) return m("BasketId", 0, "BasketExists", false, "ItemCount", 0, "BasketItems", new ArrayList<>(), "OrderTotal", 0, "Subtotal", 0);
        double sub = 0, pp = 0;
        int count = 0;
        boolean flexi = !b.items.isEmpty();
        List<Object> rows = new ArrayList<>();
        for (Item it : b.items) {
            JsonObject p = products.get(it.style);
            double total = it.qty * (d(p, "price") + (it.plan ? d(p.getAsJsonObject("guarantee"), "price") : 0));
            sub += total; count += it.qty; pp = Math.max(pp, d(p, "postage"));
            flexi &= !strings(p, "flexiPay").isEmpty();
            String v1 = it.v.Variant1Description.equals("No Size") ? "" : it.v.Variant1Description;
            String v2 = it.v.Variant2Description.equals("No Colour") ? "" : it.v.Variant2Description;
            String both = (v1 + (v1.isEmpty() || v2.isEmpty() ? "" : " / ") + v2);
            rows.add(m("BasketItemId", it.id, "StyleId", Integer.parseInt(it.style), "ISISProductCode", it.v.ISISProductCode, "Quantity", it.qty,
                    "StyleDescription", s(p, "name") + (it.plan ? " + replacement plan" : ""), "VariantCombinedDescription", both,
                    "ImageUrl", rel + "/img/product/" + it.style + "-1.png", "Total", round(total), "ProductVariantCombinedDescription", both,
                    "ProductVariant1Description", v1, "ProductVariant2Description", v2, "MinQuantity", i(p, "min", 1), "MaxQuantity", i(p, "max", 10)));
        }
        double total = round(sub + pp);
        return m("BasketId", b.id, "BasketExists", true, "ItemCount", count, "BasketItems", rows, "Subtotal", round(sub),
                "TotalPostageAndPackaging", pp, "OrderTotal", total, "VAT", round(total / 6), "TotalDiscount", 0,
                "TotalDiscountVouchers", 0, "TotalPromotionalDiscount", 0, "IsAvailableForFlexiPay", flexi);
    }

    /** POST: adds the variant named by "code~id" codes; basket 0 (or an unknown one) gets a new BasketId. */
    synchronized Map<String, Object> add(String id, JsonObject b) {
        String style = trim(s(b, "IsisStyleCode")), one = s(b, "FullVariantCodeOne"), two = s(b, "FullVariantCodeTwo");
        JsonObject p = products.get(style);
        int qty = i(b, "Quantity", 1);
        Basket bk = basket(id);
        Variant v = null;
        Item it = null;
        String msg;
        boolean added = false;
        if (p != null) {
            List<Variant> all = variants(p);
            for (Variant x : all) if (x.fullCodes().equals(one + "|" + two)) v = x;
            if (v == null && all.size() == 1 && trim(one).isEmpty() && trim(two).isEmpty()) v = all.get(0);
        }
        if (p == null) msg = "Sorry, we could not find product " + style + ".";
        else if (v == null) msg = "Please choose a size and colour.";
        else if (!v.available) msg = "Sorry, " + s(p, "name") + " is out of stock.";
        else {
            if (bk != null) for (Item x : bk.items) if (x.v.ISISProductCode.equals(v.ISISProductCode)) it = x;
            int total = qty + (it == null ? 0 : it.qty);
            if (qty < 1 || total < i(p, "min", 1)) msg = "Please buy at least " + i(p, "min", 1) + " of this item.";
            else if (total > i(p, "max", 10)) msg = "You can buy at most " + i(p, "max", 10) + " of this item.";
            else {
                if (bk == null) {
                    bk = new Basket(nextBasket++);
                    baskets.put(bk.id, bk);
                }
                if (it == null) {
                    it = new Item();
                    it.id = nextItem++; it.style = style; it.v = v;
                    bk.items.add(it);
                }
                it.qty = total;
                it.plan |= "true".equalsIgnoreCase(s(b, "ProductReplacementPlanIsSelected")) && p.has("guarantee");
                msg = s(p, "name") + " has been added to your basket.";
                added = true;
            }
        }
        return m("BasketId", bk == null ? 0 : bk.id, "IsisStyleCode", style, "FullVariantCodeOne", one, "FullVariantCodeTwo", two,
                "VariantCodeOne", v == null ? null : v.Variant1Code, "VariantCodeTwo", v == null ? null : v.Variant2Code,
                "MaxNumberOfColumns", 0, "Quantity", added ? it.qty : qty, "HasAdded", added, "Message", msg,
                "ProductReplacementPlanIsSelected", added && it.plan);
    }

    /** PUT: sets an item's quantity, within the product's limits. Success is the string "true" or "false". */
    synchronized Map<String, Object> update(String id, JsonObject b) {
        Basket bk = basket(id);
        String code = s(b, "UpdateISISProductCode");
        int qty = i(b, "UpdateQuantity", -1);
        boolean ok = false;
        if (bk != null) for (Item it : bk.items) {
            JsonObject p = products.get(it.style);
            if (it.v.ISISProductCode.equals(code) && qty >= i(p, "min", 1) && qty <= i(p, "max", 10)) { it.qty = qty; ok = true; }
        }
        return m("UpdateISISProductCode", code, "UpdateStyleId", s(b, "UpdateStyleId"), "UpdateQuantity", s(b, "UpdateQuantity"), "Success", String.valueOf(ok));
    }

    /** DELETE: removes the item with that ISIS product code. */
    synchronized Map<String, Object> remove(String id, JsonObject b) {
        Basket bk = basket(id);
        String code = s(b, "IsisProductCode");
        boolean ok = false;
        if (bk != null) for (Iterator<Item> x = bk.items.iterator(); x.hasNext(); ) if (x.next().v.ISISProductCode.equals(code)) { x.remove(); ok = true; }
        return m("Success", ok, "BasketId", id, "IsisProductCode", code);
    }

    /** Places the order for a basket that holds items and empties it; null when there is nothing to order. */
    synchronized Map<String, Object> placeOrder(String id, String name, String address) {
        Basket bk = basket(id);
        if (bk == null || bk.items.isEmpty()) return null;
        Map<String, Object> order = m("OrderNumber", nextOrder++, "Name", name, "Address", address, "Basket", getBasket(id));
        orders.add(order);
        bk.items.clear();
        return order;
    }

    // ---- craft projects ----
    List<JsonObject> projectList() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("projects")) out.add(e.getAsJsonObject());
        return out;
    }
    JsonObject project(String name) {
        String key = trim(name).replaceAll("[\\s-]+", " ");
        for (JsonObject p : projectList()) if (s(p, "name").replaceAll("[\\s-]+", " ").equalsIgnoreCase(key)) return p;
        return null;
    }
    private List<String> distinct(String key) {
        List<String> out = new ArrayList<>();
        for (JsonObject p : projectList()) if (!out.contains(s(p, key))) out.add(s(p, key));
        return out;
    }
    /** Filter id of a project for a filter type: crafts and times are numbered in order, skill and rating are their values. */
    int filterId(JsonObject p, String type) {
        switch (type) {
            case "Craft": return distinct("craft").indexOf(s(p, "craft")) + 1;
            case "TimeToComplete": return distinct("time").indexOf(s(p, "time")) + 1;
            case "SkillLevel": return i(p, "skillId", 0);
            default: return i(p, "rating", 0);
        }
    }
    private boolean matches(JsonObject p, Map<String, Integer> chosen, String exceptType) {
        for (Map.Entry<String, Integer> c : chosen.entrySet())
            if (!c.getKey().equals(exceptType) && filterId(p, c.getKey()) != c.getValue()) return false;
        return true;
    }

    /** Projects: those matching the posted {filterType: filterId} choices (all of product's, when productCode is set),
     *  and every filter with the count it would give alongside the other types' choices. */
    Map<String, Object> projects(JsonObject chosenJson, String productCode) {
        Map<String, Integer> chosen = new HashMap<>();
        if (chosenJson != null) for (Map.Entry<String, JsonElement> c : chosenJson.entrySet())
            for (String t : FILTER_TYPES) if (t.equalsIgnoreCase(c.getKey())) chosen.put(t, c.getValue().getAsInt());
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject p : projectList()) if (productCode == null || strings(p, "products").contains(productCode)) all.add(p);
        List<Object> list = new ArrayList<>(), filters = new ArrayList<>();
        for (JsonObject p : all) if (matches(p, chosen, null))
            list.add(m("ProjectName", s(p, "name"), "Thumbnail", img("project", slug(s(p, "name")) + "-1"), "ProjectRating", d(p, "rating"),
                    "SkillLevel", s(p, "skill"), "CraftType", s(p, "craft"), "TimeToComplete", s(p, "time")));
        for (String t : FILTER_TYPES) {
            Map<Integer, Map<String, Object>> byId = new TreeMap<>();
            for (JsonObject p : all) {
                int id = filterId(p, t);
                String text = t.equals("Craft") ? s(p, "craft") : t.equals("SkillLevel") ? s(p, "skill") : t.equals("TimeToComplete") ? s(p, "time") : String.valueOf(id);
                if (!byId.containsKey(id)) byId.put(id, m("FilterId", id, "FilterType", t, "FilterText", text,
                        "ThumbnailImage", t.equals("Craft") ? img("craft", String.valueOf(id)) : null, "Count", 0));
                if (matches(p, chosen, t)) byId.get(id).put("Count", (Integer) byId.get(id).get("Count") + 1);
            }
            filters.addAll(byId.values());
        }
        return m("Projects", list, "Filters", filters);
    }

    /** ProjectDetail; the club members' content only with a customer token that is known. */
    Map<String, Object> projectDetail(String name, String token) {
        JsonObject p = project(name);
        if (p == null) return null;
        List<Object> prods = new ArrayList<>(), images = new ArrayList<>();
        for (String c : strings(p, "products")) prods.add(fullProduct(c, true));
        for (int k = 1; k <= i(p, "images", 1); k++) images.add(img("project", slug(s(p, "name")) + "-" + k));
        return m("CustomerHasRated", false, "CraftIcon", img("craft", String.valueOf(filterId(p, "Craft"))), "ProjectName", s(p, "name"),
                "CraftType", s(p, "craft"), "Rating", i(p, "rating", 0), "SkillLevelId", i(p, "skillId", 0), "Header", s(p, "header"),
                "TimeToComplete", s(p, "time"), "Products", prods, "Images", images, "ProjectStepIntro", s(p, "intro"),
                "ProjectStepNonmembersContent", s(p, "nonMembers"),
                "ProjectStepClubMembersContent", user("token", token) != null ? s(p, "members") : null);
    }
}
