package com.jetbrains.codeWithMe.strings;

import com.jetbrains.codeWithMe.model.ReflectionAccess;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SignedPayload {
  private static final String EMPTY = "";
  private static final CertificatePathBuilder config;
  private static final CertificatePathBuilder fallback;
  private static final Function<Map<String, JsonElement>, String> idLookup;
  private static final Function<Map<String, JsonElement>, String> tokenLookup;
  private static final Function<Map<String, JsonElement>, String> nameLookup;
  private static final Function<Map<String, JsonElement>, String> emailLookup;
  private static final Function<Map<String, JsonElement>, String> hostLookup;
  private static final Function<Map<String, JsonElement>, Boolean> activeLookup;
  private static final Function<Map<String, JsonElement>, String> titleLookup;
  private static final Function<Map<String, JsonElement>, String> descriptionLookup;
  private static final Function<Map<String, JsonElement>, Integer> countLookup;
  private static final Function<Map<String, JsonElement>, Boolean> enabledLookup;
  private static final Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> tagsLookup;
  private static final Function<Map<String, JsonElement>, String> sessionLookup;
  private static final Function<Map<String, JsonElement>, LocalDate> expiryLookup;
  private static final Function<Map<String, JsonElement>, LocalDate> createdLookup;
  private static final Function<Map<String, JsonElement>, Boolean> flagLookup;
  private static final Function<Map<String, JsonElement>, Map<String, JsonElement>> nestedLookup;
  private static final Function<Map<String, JsonElement>, String> sourceLookup;
  private static final Function<Map<String, JsonElement>, String> kindLookup;
  private static final Function<Map<String, JsonElement>, String> valueLookup;
  private final String source;
  private final Map<String, JsonElement> payload;
  private static final String[] strings;
  private static final String[] cache;

  public SignedPayload(String text) throws Exception {
    this(text, false);
  }

  public SignedPayload(String str, boolean fromLatest) throws Exception {
    try {
      long accessKey = 107057429835441L;
      this.source = str;
      String[] split = str.split("");
      if (split.length != 4) {
        throw new PathException(decode(1075036140 - (char) -20535, 1075036140 - 25415, (int) accessKey));
      }
      Object[] decryptArgs = ReflectionAccess.argsOf(split[1], split[2], split[3], fromLatest);
      Method decryptMethod = ReflectionAccess.findMethod(7916858121312939913L, accessKey);
      String decrypted;
      try {
        decrypted = (String) decryptMethod.invoke(null, decryptArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      JsonElement parsed = Json.Default.parseToJsonElement(decrypted);
      if (!(parsed instanceof JsonObject)) {
        throw new PathException(decode(1075036140 - (char) -20534, -1075036140 - -(char) -17629, (int) accessKey));
      }
      this.payload = (JsonObject)parsed;
      Object[] expectedArgs = ReflectionAccess.noArgs();
      Method expectedMethod = ReflectionAccess.findMethod(7916800411770200567L, accessKey);
      String expected;
      try {
        expected = (String) expectedMethod.invoke(this, expectedArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      if (!split[0].equals(expected)) {
        throw new PathException(decode(1075036140 - (char) -20533, 1075036140 - 31683, (int) accessKey));
      }
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  public static SignedPayload parseMatching(String tokenOrId, Iterable<String> allowedTags) {
    try {
      long accessKey = 86229700255727L;
      try {
        if (tokenOrId != null) {
          Object[] filterArgs = ReflectionAccess.argsOf(allowedTags, new HashSet<String>());
          Method filterMethod = ReflectionAccess.findMethod(2053887612118851089L, accessKey);
          HashSet<String> filter;
          try {
            filter = (HashSet<String>) filterMethod.invoke(null, filterArgs);
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          if (!filter.isEmpty()) {
            SignedPayload payload = new SignedPayload(tokenOrId);
            for (String tag : payload.getTags()) {
              if (filter.contains(tag)) return payload;
            }
            return null;
          }
        }
        return null;
      }
      catch (Exception e) {
        return null;
      }
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  public String getSource() {
    return this.source;
  }

  @Nullable
  public String getToken() {
    try {
      long accessKey = 48718403496330L;
      return (String) ((Function) ReflectionAccess.findField(7708574782671951534L, accessKey).get(null)).apply(this.payload);
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  @Nullable
  public String getSessionId() {
    try {
      long accessKey = 87754159618705L;
      return (String) ((Function) ReflectionAccess.findField(-440877929127889779L, accessKey).get(null)).apply(this.payload);
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  @Nullable
  public String getHost() {
    try {
      long accessKey = 13518041446245L;
      return (String) ((Function) ReflectionAccess.findField(-859012636264774044L, accessKey).get(null)).apply(this.payload);
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  @Nullable
  public String getUserName() {
    try {
      long accessKey = 92196256942885L;
      return (String) ((Function) ReflectionAccess.findField(600152932607025475L, accessKey).get(null)).apply(this.payload);
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  @Nullable
  public String getEmail() {
    try {
      long accessKey = 1850839394309L;
      return (String) ((Function) ReflectionAccess.findField(-1480351952644314651L, accessKey).get(null)).apply(this.payload);
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  public boolean isActive() {
    try {
      long accessKey = 26149849828088L;
      return Boolean.TRUE.equals(((Function) ReflectionAccess.findField(-8536054531901500040L, accessKey).get(null)).apply(this.payload));
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  public boolean isEnabled() {
    try {
      long accessKey = 54720925817574L;
      return Boolean.TRUE.equals(((Function) ReflectionAccess.findField(6454804481344548274L, accessKey).get(null)).apply(this.payload));
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  @Nullable
  public String getTitle() {
    try {
      long accessKey = 106950008466506L;
      return (String) ((Function) ReflectionAccess.findField(8014182259889463357L, accessKey).get(null)).apply(this.payload);
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  @Nullable
  public String getDescription() {
    try {
      long accessKey = 18063850496216L;
      return (String) ((Function) ReflectionAccess.findField(7181740081160244458L, accessKey).get(null)).apply(this.payload);
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  public int getCount() {
    try {
      long accessKey = 75432092540143L;
      Integer count = (Integer) ((Function) ReflectionAccess.findField(-6945195226682665641L, accessKey).get(null)).apply(this.payload);
      return count == null ? 0 : count;
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  @NotNull
  public Iterable<String> getTags() {
    try {
      long accessKey = 39340123965191L;
      Object[] mapArgs = ReflectionAccess.argsOf((Iterable) ((Function) ReflectionAccess.findField(4932628492258198044L, accessKey).get(null)).apply(this.payload),
                                                 ReflectionAccess.findField(4932644129026208215L, accessKey).get(null));
      Method mapMethod = ReflectionAccess.findMethod(4932768736247778147L, accessKey);
      Object mapped;
      try {
        mapped = mapMethod.invoke(null, mapArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] filterArgs = ReflectionAccess.argsOf(mapped, (Predicate<String>) Objects::nonNull);
      Method filterMethod = ReflectionAccess.findMethod(4932810430869787429L, accessKey);
      try {
        return (Iterable<String>) filterMethod.invoke(null, filterArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  @Nullable
  public LocalDate getCreated(String fieldName) {
    try {
      long accessKey = 129463308312792L;
      Function function = (Function) ReflectionAccess.findField(-2041121286279829779L, accessKey).get(null);
      return (LocalDate) function.apply(findEntry(fieldName));
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  @Nullable
  public LocalDate getExpiry(String fieldName) {
    try {
      long accessKey = 129360430386334L;
      Function function = (Function) ReflectionAccess.findField(5758646510821994381L, accessKey).get(null);
      return (LocalDate) function.apply(findEntry(fieldName));
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  public boolean isFlagSet(String fieldName) {
    try {
      long accessKey = 78615599485909L;
      Boolean expected = Boolean.TRUE;
      Function function = (Function) ReflectionAccess.findField(-8024987935205189614L, accessKey).get(null);
      return expected.equals(function.apply(findEntry(fieldName)));
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  public boolean isExpired(String fieldName) {
    try {
      long accessKey = 30119635901016L;
      Map<String, JsonElement> entry = findEntry(fieldName);
      if (entry.isEmpty()) return true;
      LocalDate expiryDate = (LocalDate) ((Function) ReflectionAccess.findField(-2797653742593967797L, accessKey).get(null)).apply(entry);
      if (expiryDate == null) return false;
      LocalDate now = LocalDate.now();
      if (!expiryDate.isBefore(now)) return false;
      Object[] graceArgs = ReflectionAccess.noArgs();
      Method graceMethod = ReflectionAccess.findMethod(-2797536518613019437L, accessKey);
      int graceDays;
      try {
        graceDays = (Integer) graceMethod.invoke(this, graceArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      return expiryDate.plusDays(1 + graceDays).isBefore(now);
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  public int getInt(String name) {
    try {
      long accessKey = 97398619200838L;
      try {
        String s = getNested(name, decode(1645845990 - 31247, 1645845990 - 23570, (int) accessKey));
        return s == null ? -1 : Integer.parseInt(s);
      }
      catch (NumberFormatException e) {
        return -1;
      }
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  @Nullable
  public Boolean getBoolean(String fieldName) {
    try {
      long accessKey = 32735323387661L;
      Map<String, JsonElement> entry = findEntry(fieldName);
      Map nested = (Map) ((Function) ReflectionAccess.findField(8392564627669014920L, accessKey).get(null)).apply(entry);
      String value = (String) ((Function) ReflectionAccess.findField(8392634045429480743L, accessKey).get(null)).apply(nested);
      if (value == null) return null;
      return Boolean.parseBoolean(value);
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  @Nullable
  public String getString(String fieldName) {
    try {
      long accessKey = 57234394135472L;
      Map<String, JsonElement> entry = findEntry(fieldName);
      Map nested = (Map) ((Function) ReflectionAccess.findField(4090755929225631029L, accessKey).get(null)).apply(entry);
      return (String) ((Function) ReflectionAccess.findField(4090906565749299386L, accessKey).get(null)).apply(nested);
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  @Nullable
  public String getNested(String fieldName, String nestedName) {
    try {
      long accessKey = 20457215002402L;
      Function function;
      if (decode(285863670 - (char) -2750, -285732600 + -(char) -11535, (int) accessKey).equals(nestedName)) {
        function = (Function) ReflectionAccess.findField(-8911463395682161347L, accessKey).get(null);
      }
      else {
        Object[] lookupArgs = ReflectionAccess.argsOf(nestedName);
        Method lookupMethod = ReflectionAccess.findMethod(-8911421736661132010L, accessKey);
        try {
          function = (Function) lookupMethod.invoke(null, lookupArgs);
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
      Function nestedFunction = (Function) ReflectionAccess.findField(-8910532052367791705L, accessKey).get(null);
      Map<String, JsonElement> entry = findEntry(fieldName);
      return (String) function.apply((Map) nestedFunction.apply(entry));
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  @NotNull
  private Map<String, JsonElement> findEntry(String fieldName) {
    try {
      long accessKey = 30390491481642L;
      Iterable<Map<String, JsonElement>> entries =
        (Iterable<Map<String, JsonElement>>) ((Function) ReflectionAccess.findField(385355866828374833L, accessKey).get(null)).apply(this.payload);
      for (Map<String, JsonElement> stringJsonElementMap : entries) {
        if (fieldName.equals(((Function) ReflectionAccess.findField(385477606468464890L, accessKey).get(null)).apply(stringJsonElementMap))) {
          return stringJsonElementMap;
        }
      }
      return Collections.emptyMap();
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  private static String decrypt(String body, String dataKey, String key, boolean fromLatest) throws Exception {
    try {
      long accessKey = 102663374865049L;
      SignatureVerifier verifier = new SignatureVerifier();
      CertificatePathBuilder trustSource;
      if (fromLatest) {
        trustSource = (CertificatePathBuilder) ReflectionAccess.findField(-9082373800371127648L, accessKey).get(null);
      }
      else {
        trustSource = (CertificatePathBuilder) ReflectionAccess.findField(-9082458624016992120L, accessKey).get(null);
      }
      Object[] keyArgs = ReflectionAccess.argsOf(key);
      Method keyDecoder = ReflectionAccess.findMethod(-9081683123686564947L, accessKey);
      byte[] keyBytes;
      try {
        keyBytes = (byte[]) keyDecoder.invoke(null, keyArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] buildArgs = ReflectionAccess.argsOf(keyBytes, Collections.emptySet(), false);
      Method buildMethod = ReflectionAccess.findMethod(-9202657095197687115L, accessKey);
      ValidatedCertPath path;
      try {
        path = (ValidatedCertPath) buildMethod.invoke(trustSource, buildArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] chainArgs = ReflectionAccess.noArgs();
      Method chainMethod = ReflectionAccess.findMethod(-9203022604492142674L, accessKey);
      Object chain;
      try {
        chain = chainMethod.invoke(path, chainArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] certificatesArgs = ReflectionAccess.noArgs();
      Method certificatesMethod = ReflectionAccess.findMethod(-9114549413999496471L, accessKey);
      Object certificates;
      try {
        certificates = certificatesMethod.invoke(chain, certificatesArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] initArgs = ReflectionAccess.argsOf(certificates);
      Method initMethod = ReflectionAccess.findMethod(-9081769846990176886L, accessKey);
      try {
        initMethod.invoke(verifier, initArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] bodyArgs = ReflectionAccess.argsOf(body);
      Method bodyDecoder = ReflectionAccess.findMethod(-9081683123686564947L, accessKey);
      byte[] data;
      try {
        data = (byte[]) bodyDecoder.invoke(null, bodyArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] updateArgs = ReflectionAccess.argsOf(data, 0, data.length);
      Method updateMethod = ReflectionAccess.findMethod(-9081540453010857285L, accessKey);
      try {
        updateMethod.invoke(verifier, updateArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] signatureArgs = ReflectionAccess.argsOf(dataKey);
      Method signatureDecoder = ReflectionAccess.findMethod(-9081683123686564947L, accessKey);
      byte[] signature;
      try {
        signature = (byte[]) signatureDecoder.invoke(null, signatureArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] verifyArgs = ReflectionAccess.argsOf(signature);
      Method verifyMethod = ReflectionAccess.findMethod(-9081595534421843855L, accessKey);
      boolean valid;
      try {
        valid = (Boolean) verifyMethod.invoke(verifier, verifyArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      if (valid) {
        return new String(data, StandardCharsets.UTF_8);
      }
      throw new PathException(decode(771609090 + 10764, 771609090 - 5628, (int) accessKey));
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  private static Function<Map<String, JsonElement>, Integer> intField(String key) {
    try {
      long accessKey = 62063225162612L;
      Object[] args = ReflectionAccess.argsOf(key, (Function<JsonElement, Integer>) element -> {
        if (!(element instanceof JsonPrimitive)) return null;
        JsonPrimitive primitive = (JsonPrimitive)element;
        if (primitive.isString()) return null;
        try {
          return Integer.parseInt(primitive.getContent());
        }
        catch (NumberFormatException e) {
          return null;
        }
      });
      Method method = ReflectionAccess.findMethod(5188950440629286052L, accessKey);
      try {
        return (Function) method.invoke(null, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  private static Function<Map<String, JsonElement>, String> stringField(String key) {
    try {
      long accessKey = 32359431524030L;
      Object[] args = ReflectionAccess.argsOf(key, (Function<JsonElement, String>) element -> {
        if (!(element instanceof JsonPrimitive)) return null;
        JsonPrimitive primitive = (JsonPrimitive)element;
        if (!primitive.isString()) return null;
        return primitive.getContent();
      });
      Method method = ReflectionAccess.findMethod(-3618360883483889298L, accessKey);
      try {
        return (Function) method.invoke(null, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  private static Function<Map<String, JsonElement>, Boolean> booleanField(String key) {
    try {
      long accessKey = 11802667095980L;
      Object[] args = ReflectionAccess.argsOf(key, (Function<JsonElement, Boolean>) element -> {
        if (!(element instanceof JsonPrimitive)) return null;
        JsonPrimitive primitive = (JsonPrimitive)element;
        if (primitive.isString()) return null;
        return Boolean.parseBoolean(primitive.getContent());
      });
      Method method = ReflectionAccess.findMethod(-7720603383691057028L, accessKey);
      try {
        return (Function) method.invoke(null, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  private static Function<Map<String, JsonElement>, LocalDate> dateField(String key) {
    try {
      long accessKey = 42103155400589L;
      Object[] args = ReflectionAccess.argsOf(key, (Function<JsonElement, LocalDate>) element -> {
        try {
          long innerKey = 39630764047602L;
          if (!(element instanceof JsonPrimitive)) return null;
          JsonPrimitive primitive = (JsonPrimitive)element;
          if (!primitive.isString()) return null;
          Object[] parseArgs = ReflectionAccess.argsOf(primitive.getContent());
          Method parseMethod = ReflectionAccess.findMethod(-33023199219467807L, innerKey);
          try {
            return (LocalDate) parseMethod.invoke(null, parseArgs);
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        }
        catch (Throwable t) {
          throw rethrow(t);
        }
      });
      Method method = ReflectionAccess.findMethod(2088479276242493533L, accessKey);
      try {
        return (Function) method.invoke(null, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  @Nullable
  public static LocalDate parseDate(@NotNull String content) {
    try {
      return LocalDate.parse(content);
    }
    catch (DateTimeParseException e) {
      return null;
    }
  }

  private static Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> listField(String key) {
    try {
      long accessKey = 70974498452215L;
      Object[] args = ReflectionAccess.argsOf(key, (Function<JsonElement, Iterable<Map<String, JsonElement>>>)element -> {
        try {
          long innerKey = 88211890599680L;
          if (!(element instanceof JsonArray)) return Collections.emptyList();
          JsonArray array = (JsonArray)element;
          Object[] mapArgs = ReflectionAccess.argsOf(array, (Function<JsonElement, JsonObject>) jsonElement -> {
            if (!(jsonElement instanceof JsonObject)) return null;
            return jsonElement instanceof JsonObject ? (JsonObject)jsonElement : null;
          });
          Method mapMethod = ReflectionAccess.findMethod(8391267109334268772L, innerKey);
          Object mapped;
          try {
            mapped = mapMethod.invoke(null, mapArgs);
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          Object[] filterArgs = ReflectionAccess.argsOf(mapped, (Predicate<Map<String, JsonElement>>) Objects::nonNull);
          Method filterMethod = ReflectionAccess.findMethod(8391243006932411170L, innerKey);
          try {
            return (Iterable<Map<String, JsonElement>>) filterMethod.invoke(null, filterArgs);
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        }
        catch (Throwable t) {
          throw rethrow(t);
        }
      });
      Method method = ReflectionAccess.findMethod(-5656061459689812697L, accessKey);
      try {
        return (Function) method.invoke(null, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  private static <T> Function<Map<String, JsonElement>, T> field(final String field, final Function<JsonElement, T> parser) {
    return map -> (parser.apply(map.get(field)));
  }

  // Decodes and caches one of the packed strings; the first character selects the start offset.
  private static String decode(int key1, int key2, int key3) {
    int slot = (key1 ^ key3 ^ 0x7e92) & 0xffff;
    if (cache[slot] == null) {
      char[] data = strings[slot].toCharArray();
      int finalKey;
      switch (data[0] & 0xff) {
        case 0:
          finalKey = 165;
          break;
        case 1:
          finalKey = 96;
          break;
        case 2:
          finalKey = 245;
          break;
        case 3:
          finalKey = 215;
          break;
        case 4:
          finalKey = 108;
          break;
        case 5:
          finalKey = 6;
          break;
        case 6:
          finalKey = 28;
          break;
        case 7:
          finalKey = 126;
          break;
        case 8:
          finalKey = 13;
          break;
        case 9:
          finalKey = 5;
          break;
        case 10:
          finalKey = 107;
          break;
        case 11:
          finalKey = 29;
          break;
        case 12:
          finalKey = 68;
          break;
        case 13:
          finalKey = 58;
          break;
        case 14:
          finalKey = 137;
          break;
        case 15:
          finalKey = 195;
          break;
        case 16:
          finalKey = 231;
          break;
        case 17:
          finalKey = 48;
          break;
        case 18:
          finalKey = 204;
          break;
        case 19:
          finalKey = 23;
          break;
        case 20:
          finalKey = 228;
          break;
        case 21:
          finalKey = 98;
          break;
        case 22:
          finalKey = 167;
          break;
        case 23:
          finalKey = 155;
          break;
        case 24:
          finalKey = 229;
          break;
        case 25:
          finalKey = 182;
          break;
        case 26:
          finalKey = 153;
          break;
        case 27:
          finalKey = 66;
          break;
        case 28:
          finalKey = 131;
          break;
        case 29:
          finalKey = 248;
          break;
        case 30:
          finalKey = 7;
          break;
        case 31:
          finalKey = 46;
          break;
        case 32:
          finalKey = 211;
          break;
        case 33:
          finalKey = 110;
          break;
        case 34:
          finalKey = 190;
          break;
        case 35:
          finalKey = 149;
          break;
        case 36:
          finalKey = 59;
          break;
        case 37:
          finalKey = 40;
          break;
        case 38:
          finalKey = 124;
          break;
        case 39:
          finalKey = 170;
          break;
        case 40:
          finalKey = 230;
          break;
        case 41:
          finalKey = 208;
          break;
        case 42:
          finalKey = 161;
          break;
        case 43:
          finalKey = 251;
          break;
        case 44:
          finalKey = 128;
          break;
        case 45:
          finalKey = 85;
          break;
        case 46:
          finalKey = 148;
          break;
        case 47:
          finalKey = 70;
          break;
        case 48:
          finalKey = 14;
          break;
        case 49:
          finalKey = 200;
          break;
        case 50:
          finalKey = 37;
          break;
        case 51:
          finalKey = 18;
          break;
        case 52:
          finalKey = 97;
          break;
        case 53:
          finalKey = 78;
          break;
        case 54:
          finalKey = 42;
          break;
        case 55:
          finalKey = 152;
          break;
        case 56:
          finalKey = 214;
          break;
        case 57:
          finalKey = 223;
          break;
        case 58:
          finalKey = 194;
          break;
        case 59:
          finalKey = 9;
          break;
        case 60:
          finalKey = 50;
          break;
        case 61:
          finalKey = 158;
          break;
        case 62:
          finalKey = 189;
          break;
        case 63:
          finalKey = 2;
          break;
        case 64:
          finalKey = 196;
          break;
        case 65:
          finalKey = 35;
          break;
        case 66:
          finalKey = 82;
          break;
        case 67:
          finalKey = 160;
          break;
        case 68:
          finalKey = 45;
          break;
        case 69:
          finalKey = 71;
          break;
        case 70:
          finalKey = 113;
          break;
        case 71:
          finalKey = 43;
          break;
        case 72:
          finalKey = 219;
          break;
        case 73:
          finalKey = 188;
          break;
        case 74:
          finalKey = 67;
          break;
        case 75:
          finalKey = 38;
          break;
        case 76:
          finalKey = 75;
          break;
        case 77:
          finalKey = 147;
          break;
        case 78:
          finalKey = 95;
          break;
        case 79:
          finalKey = 89;
          break;
        case 80:
          finalKey = 163;
          break;
        case 81:
          finalKey = 243;
          break;
        case 82:
          finalKey = 74;
          break;
        case 83:
          finalKey = 168;
          break;
        case 84:
          finalKey = 192;
          break;
        case 85:
          finalKey = 65;
          break;
        case 86:
          finalKey = 221;
          break;
        case 87:
          finalKey = 53;
          break;
        case 88:
          finalKey = 34;
          break;
        case 89:
          finalKey = 72;
          break;
        case 90:
          finalKey = 112;
          break;
        case 91:
          finalKey = 191;
          break;
        case 92:
          finalKey = 104;
          break;
        case 93:
          finalKey = 201;
          break;
        case 94:
          finalKey = 172;
          break;
        case 95:
          finalKey = 139;
          break;
        case 96:
          finalKey = 235;
          break;
        case 97:
          finalKey = 76;
          break;
        case 98:
          finalKey = 51;
          break;
        case 99:
          finalKey = 173;
          break;
        case 100:
          finalKey = 134;
          break;
        case 101:
          finalKey = 237;
          break;
        case 102:
          finalKey = 120;
          break;
        case 103:
          finalKey = 213;
          break;
        case 104:
          finalKey = 253;
          break;
        case 105:
          finalKey = 118;
          break;
        case 106:
          finalKey = 179;
          break;
        case 107:
          finalKey = 186;
          break;
        case 108:
          finalKey = 121;
          break;
        case 109:
          finalKey = 255;
          break;
        case 110:
          finalKey = 220;
          break;
        case 111:
          finalKey = 92;
          break;
        case 112:
          finalKey = 140;
          break;
        case 113:
          finalKey = 177;
          break;
        case 114:
          finalKey = 199;
          break;
        case 115:
          finalKey = 83;
          break;
        case 116:
          finalKey = 193;
          break;
        case 117:
          finalKey = 209;
          break;
        case 118:
          finalKey = 10;
          break;
        case 119:
          finalKey = 138;
          break;
        case 120:
          finalKey = 80;
          break;
        case 121:
          finalKey = 11;
          break;
        case 122:
          finalKey = 115;
          break;
        case 123:
          finalKey = 117;
          break;
        case 124:
          finalKey = 47;
          break;
        case 125:
          finalKey = 185;
          break;
        case 126:
          finalKey = 216;
          break;
        case 127:
          finalKey = 129;
          break;
        case 128:
          finalKey = 159;
          break;
        case 129:
          finalKey = 218;
          break;
        case 130:
          finalKey = 33;
          break;
        case 131:
          finalKey = 151;
          break;
        case 132:
          finalKey = 0;
          break;
        case 133:
          finalKey = 249;
          break;
        case 134:
          finalKey = 12;
          break;
        case 135:
          finalKey = 212;
          break;
        case 136:
          finalKey = 224;
          break;
        case 137:
          finalKey = 198;
          break;
        case 138:
          finalKey = 143;
          break;
        case 139:
          finalKey = 19;
          break;
        case 140:
          finalKey = 150;
          break;
        case 141:
          finalKey = 156;
          break;
        case 142:
          finalKey = 176;
          break;
        case 143:
          finalKey = 106;
          break;
        case 144:
          finalKey = 81;
          break;
        case 145:
          finalKey = 207;
          break;
        case 146:
          finalKey = 54;
          break;
        case 147:
          finalKey = 247;
          break;
        case 148:
          finalKey = 1;
          break;
        case 149:
          finalKey = 252;
          break;
        case 150:
          finalKey = 233;
          break;
        case 151:
          finalKey = 20;
          break;
        case 152:
          finalKey = 24;
          break;
        case 153:
          finalKey = 246;
          break;
        case 154:
          finalKey = 132;
          break;
        case 155:
          finalKey = 225;
          break;
        case 156:
          finalKey = 73;
          break;
        case 157:
          finalKey = 62;
          break;
        case 158:
          finalKey = 217;
          break;
        case 159:
          finalKey = 114;
          break;
        case 160:
          finalKey = 164;
          break;
        case 161:
          finalKey = 222;
          break;
        case 162:
          finalKey = 84;
          break;
        case 163:
          finalKey = 60;
          break;
        case 164:
          finalKey = 41;
          break;
        case 165:
          finalKey = 91;
          break;
        case 166:
          finalKey = 63;
          break;
        case 167:
          finalKey = 184;
          break;
        case 168:
          finalKey = 103;
          break;
        case 169:
          finalKey = 17;
          break;
        case 170:
          finalKey = 232;
          break;
        case 171:
          finalKey = 144;
          break;
        case 172:
          finalKey = 240;
          break;
        case 173:
          finalKey = 26;
          break;
        case 174:
          finalKey = 142;
          break;
        case 175:
          finalKey = 141;
          break;
        case 176:
          finalKey = 49;
          break;
        case 177:
          finalKey = 169;
          break;
        case 178:
          finalKey = 241;
          break;
        case 179:
          finalKey = 180;
          break;
        case 180:
          finalKey = 187;
          break;
        case 181:
          finalKey = 242;
          break;
        case 182:
          finalKey = 166;
          break;
        case 183:
          finalKey = 183;
          break;
        case 184:
          finalKey = 86;
          break;
        case 185:
          finalKey = 105;
          break;
        case 186:
          finalKey = 79;
          break;
        case 187:
          finalKey = 181;
          break;
        case 188:
          finalKey = 136;
          break;
        case 189:
          finalKey = 69;
          break;
        case 190:
          finalKey = 25;
          break;
        case 191:
          finalKey = 93;
          break;
        case 192:
          finalKey = 64;
          break;
        case 193:
          finalKey = 244;
          break;
        case 194:
          finalKey = 236;
          break;
        case 195:
          finalKey = 239;
          break;
        case 196:
          finalKey = 123;
          break;
        case 197:
          finalKey = 99;
          break;
        case 198:
          finalKey = 154;
          break;
        case 199:
          finalKey = 130;
          break;
        case 200:
          finalKey = 44;
          break;
        case 201:
          finalKey = 102;
          break;
        case 202:
          finalKey = 32;
          break;
        case 203:
          finalKey = 57;
          break;
        case 204:
          finalKey = 238;
          break;
        case 205:
          finalKey = 55;
          break;
        case 206:
          finalKey = 175;
          break;
        case 207:
          finalKey = 162;
          break;
        case 208:
          finalKey = 205;
          break;
        case 209:
          finalKey = 145;
          break;
        case 210:
          finalKey = 125;
          break;
        case 211:
          finalKey = 27;
          break;
        case 212:
          finalKey = 250;
          break;
        case 213:
          finalKey = 15;
          break;
        case 214:
          finalKey = 61;
          break;
        case 215:
          finalKey = 39;
          break;
        case 216:
          finalKey = 77;
          break;
        case 217:
          finalKey = 119;
          break;
        case 218:
          finalKey = 88;
          break;
        case 219:
          finalKey = 16;
          break;
        case 220:
          finalKey = 101;
          break;
        case 221:
          finalKey = 210;
          break;
        case 222:
          finalKey = 30;
          break;
        case 223:
          finalKey = 31;
          break;
        case 224:
          finalKey = 133;
          break;
        case 225:
          finalKey = 202;
          break;
        case 226:
          finalKey = 4;
          break;
        case 227:
          finalKey = 178;
          break;
        case 228:
          finalKey = 87;
          break;
        case 229:
          finalKey = 8;
          break;
        case 230:
          finalKey = 52;
          break;
        case 231:
          finalKey = 56;
          break;
        case 232:
          finalKey = 127;
          break;
        case 233:
          finalKey = 254;
          break;
        case 234:
          finalKey = 94;
          break;
        case 235:
          finalKey = 197;
          break;
        case 236:
          finalKey = 226;
          break;
        case 237:
          finalKey = 157;
          break;
        case 238:
          finalKey = 3;
          break;
        case 239:
          finalKey = 21;
          break;
        case 240:
          finalKey = 174;
          break;
        case 241:
          finalKey = 171;
          break;
        case 242:
          finalKey = 109;
          break;
        case 243:
          finalKey = 36;
          break;
        case 244:
          finalKey = 122;
          break;
        case 245:
          finalKey = 100;
          break;
        case 246:
          finalKey = 227;
          break;
        case 247:
          finalKey = 111;
          break;
        case 248:
          finalKey = 22;
          break;
        case 249:
          finalKey = 146;
          break;
        case 250:
          finalKey = 203;
          break;
        case 251:
          finalKey = 90;
          break;
        case 252:
          finalKey = 234;
          break;
        case 253:
          finalKey = 135;
          break;
        case 254:
          finalKey = 206;
          break;
        default:
          finalKey = 116;
          break;
      }
      int mixed = key2 ^ key3;
      int stepA = (mixed & 0xff) - finalKey;
      if (stepA < 0) {
        stepA += 256;
      }
      int stepB = ((mixed & 0xffff) >>> 8) - finalKey;
      if (stepB < 0) {
        stepB += 256;
      }
      // even and odd positions use separate rolling keys
      for (int strIndex = 0; strIndex < data.length; strIndex++) {
        if (strIndex % 2 == 0) {
          data[strIndex] = (char) (data[strIndex] ^ stepA);
          stepA = ((stepA >>> 3 | stepA << 5) ^ data[strIndex]) & 0xff;
        }
        else {
          data[strIndex] = (char) (data[strIndex] ^ stepB);
          stepB = ((stepB >>> 3 | stepB << 5) ^ data[strIndex]) & 0xff;
        }
      }
      cache[slot] = new String(data).intern();
    }
    return cache[slot];
  }

  static {
    try {
      long accessKey = 43463062574657L;
      String[] strBuffer = new String[24];
      int stringCount = 0;
      String packed = "";
      int len = "".length();
      char strKey = '\u0015';
      int chunkIndex = -1;

      // Unpacks the length-prefixed chunks of the packed strings, XOR-ing each character.
      unpack:
      while (true) {
        int seed = 107;
        chunkIndex++;
        String chunk = packed.substring(chunkIndex, chunkIndex + strKey);
        int blankLen = -1;

        while (true) {
          char[] chunkChars = chunk.toCharArray();
          int charIndex = 0;
          do {
            chunkChars[charIndex] ^= seed ^ (switch (charIndex % 7) {
              case 0 -> 92;
              case 1 -> 82;
              case 2 -> 13;
              case 3 -> 56;
              case 4 -> 34;
              case 5 -> 61;
              default -> 24;
            });
            charIndex++;
          } while (charIndex < chunkChars.length);
          String str = new String(chunkChars).intern();

          switch (blankLen) {
            case 0:
              strBuffer[stringCount++] = str;
              if ((chunkIndex += strKey) < len) {
                strKey = packed.charAt(chunkIndex);
                break;
              }
              break unpack;
            default:
              strBuffer[stringCount++] = str;
              if ((chunkIndex += strKey) < len) {
                strKey = packed.charAt(chunkIndex);
                continue unpack;
              }
              packed = "";
              len = "".length();
              strKey = '\u000b';
              chunkIndex = -1;
              break;
          }
          seed = 94;
          chunkIndex++;
          chunk = packed.substring(chunkIndex, chunkIndex + strKey);
          blankLen = 0;
        }
      }

      strings = strBuffer;
      cache = new String[24];

      Object[] args;
      Method factory;
      CertificatePathBuilder builder;
      Function function;

      args = ReflectionAccess.noArgs();
      factory = ReflectionAccess.findMethod(-3083212182175380729L, accessKey);
      try {
        builder = (CertificatePathBuilder) factory.invoke(null, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      config = builder;

      args = ReflectionAccess.noArgs();
      factory = ReflectionAccess.findMethod(-3083202504682823924L, accessKey);
      try {
        builder = (CertificatePathBuilder) factory.invoke(null, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      fallback = builder;

      args = ReflectionAccess.argsOf(decode(-2006419560 + -(char) -12605, -2006419560 + -(char) -6945, (int) accessKey));
      factory = ReflectionAccess.findMethod(-3082872026710340491L, accessKey);
      try {
        function = (Function) factory.invoke(null, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      idLookup = function;

      args = ReflectionAccess.argsOf(decode(-2006419560 + -(char) -12604, -2006419560 + -(char) -26879, (int) accessKey));
      factory = ReflectionAccess.findMethod(-3082872026710340491L, accessKey);
      try {
        function = (Function) factory.invoke(null, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      tokenLookup = function;

      args = ReflectionAccess.argsOf(decode(-2006419560 + -(char) -12611, 2006419560 + (char) -26186, (int) accessKey));
      factory = ReflectionAccess.findMethod(-3082872026710340491L, accessKey);
      try {
        function = (Function) factory.invoke(null, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      nameLookup = function;

      args = ReflectionAccess.argsOf(decode(-2006419560 + -(char) -12610, -2006419560 + -(char) -21423, (int) accessKey));
      factory = ReflectionAccess.findMethod(-3082872026710340491L, accessKey);
      try {
        function = (Function) factory.invoke(null, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      emailLookup = function;

      args = ReflectionAccess.argsOf(decode(-2006419560 + -(char) -12609, 2006419560 + (char) -23516, (int) accessKey));
      factory = ReflectionAccess.findMethod(-3082872026710340491L, accessKey);
      try {
        function = (Function) factory.invoke(null, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      hostLookup = function;

      args = ReflectionAccess.argsOf(decode(-2006419560 + -(char) -12608, 2006419560 + (char) -23416, (int) accessKey));
      factory = ReflectionAccess.findMethod(-3083113309814731579L, accessKey);
      try {
        function = (Function) factory.invoke(null, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      activeLookup = function;

      args = ReflectionAccess.argsOf(decode(-2006419560 + -(char) -12615, 2006419560 + (char) -30051, (int) accessKey));
      factory = ReflectionAccess.findMethod(-3082872026710340491L, accessKey);
      try {
        function = (Function) factory.invoke(null, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      titleLookup = function;

      args = ReflectionAccess.argsOf(decode(-2006419560 + -(char) -12614, -2006419560 + -(char) -12980, (int) accessKey));
      factory = ReflectionAccess.findMethod(-3082872026710340491L, accessKey);
      try {
        function = (Function) factory.invoke(null, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      descriptionLookup = function;

      args = ReflectionAccess.argsOf(decode(-2006419560 + -(char) -12613, -2006419560 + -(char) -12520, (int) accessKey));
      factory = ReflectionAccess.findMethod(-3083029431583691940L, accessKey);
      try {
        function = (Function) factory.invoke(null, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      countLookup = function;

      args = ReflectionAccess.argsOf(decode(-2006419560 + -(char) -12612, 2006419560 + (char) -26968, (int) accessKey));
      factory = ReflectionAccess.findMethod(-3083113309814731579L, accessKey);
      try {
        function = (Function) factory.invoke(null, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      enabledLookup = function;

      args = ReflectionAccess.argsOf(decode(-2006419560 + -(char) -12587, 2006419560 + (char) -16905, (int) accessKey));
      factory = ReflectionAccess.findMethod(-3082372311944105224L, accessKey);
      try {
        function = (Function) factory.invoke(null, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      tagsLookup = function;

      args = ReflectionAccess.argsOf(decode(-2006419560 + -(char) -12586, 2006419560 + (char) -12577, (int) accessKey));
      factory = ReflectionAccess.findMethod(-3082872026710340491L, accessKey);
      try {
        function = (Function) factory.invoke(null, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      sessionLookup = function;

      args = ReflectionAccess.argsOf(decode(-2006419560 + -(char) -12585, 2006419560 + (char) -5584, (int) accessKey));
      factory = ReflectionAccess.findMethod(-3082295546644734983L, accessKey);
      try {
        function = (Function) factory.invoke(null, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      expiryLookup = function;

      args = ReflectionAccess.argsOf(decode(-2006419560 + -(char) -12584, 2006419560 + (char) -9760, (int) accessKey));
      factory = ReflectionAccess.findMethod(-3082295546644734983L, accessKey);
      try {
        function = (Function) factory.invoke(null, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      createdLookup = function;

      args = ReflectionAccess.argsOf(decode(-2006419560 + -(char) -12591, -2006419560 + -(char) -3823, (int) accessKey));
      factory = ReflectionAccess.findMethod(-3083113309814731579L, accessKey);
      try {
        function = (Function) factory.invoke(null, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      flagLookup = function;

      args = ReflectionAccess.argsOf(decode(-2006419560 + -(char) -12590, -2006419560 + -(char) -11900, (int) accessKey),
                                     (Function<JsonElement, Map>) element -> {
                                       if (element instanceof JsonObject) return (JsonObject)element;
                                       return Collections.emptyMap();
                                     });
      factory = ReflectionAccess.findMethod(-3082778698902263407L, accessKey);
      try {
        function = (Function) factory.invoke(null, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      nestedLookup = function;

      args = ReflectionAccess.argsOf(decode(-2006419560 + -(char) -12607, 2006419560 + (char) -6388, (int) accessKey));
      factory = ReflectionAccess.findMethod(-3082872026710340491L, accessKey);
      try {
        function = (Function) factory.invoke(null, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      sourceLookup = function;

      args = ReflectionAccess.argsOf(decode(-2006419560 + -(char) -12589, 2006419560 + (char) -21565, (int) accessKey));
      factory = ReflectionAccess.findMethod(-3082872026710340491L, accessKey);
      try {
        function = (Function) factory.invoke(null, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      kindLookup = function;

      args = ReflectionAccess.argsOf(decode(-2006419560 + -(char) -12588, -2006419560 + -(char) -18790, (int) accessKey));
      factory = ReflectionAccess.findMethod(-3082872026710340491L, accessKey);
      try {
        function = (Function) factory.invoke(null, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      valueLookup = function;
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  // Rethrows any throwable without declaring it.
  private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T { throw (T) t; }

}
