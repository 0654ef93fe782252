parcelable android.os.Bundle;
parcelable android.os.ResultReceiver;
