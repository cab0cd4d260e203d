package unnamed;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads booleans also when sent as numbers (non-zero is true) or strings ("true", "1"). Null or
 * unreadable input gives null, which leaves a primitive field at its default.
 */
public class BooleanAdapter extends TypeAdapter<Boolean> {

  @Override
  public void write(JsonWriter out, Boolean value) throws IOException {
    out.value(value);
  }

  @Override
  public Boolean read(JsonReader in) throws IOException {
    JsonToken token = in.peek();
    if (token == JsonToken.BOOLEAN) {
      return in.nextBoolean();
    }
    if (token == JsonToken.NUMBER || token == JsonToken.STRING) {
      String text = in.nextString().trim();
      if ("true".equalsIgnoreCase(text)) {
        return true;
      }
      if ("false".equalsIgnoreCase(text)) {
        return false;
      }
      try {
        return Double.parseDouble(text) != 0;
      } catch (NumberFormatException e) {
        return null;
      }
    }
    in.skipValue();
    return null;
  }
}
