/*
 * Maps the interface's own icon names onto Material icon vectors, so screens name a role such as
 * back, crown or leaf instead of a Material icon. Every member is a read-only ImageVector, set
 * when the object is first accessed and never reassigned. The first six entries come from the
 * AutoMirrored set, which draws flipped in right-to-left layouts; the rest keep a single
 * orientation. Two entries use the Outlined style, and each pairs with a Filled member. Many names
 * differ from the Material icon they point to, and AutoAwesome backs two names.
 */
package com.nortatra.soulsync.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AccessibilityNew
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Air
import androidx.compose.material.icons.filled.AlternateEmail
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.BluetoothSearching
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.BubbleChart
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FormatQuote
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Hub
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material.icons.filled.Park
import androidx.compose.material.icons.filled.PauseCircle
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SelfImprovement
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Spa
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.StopCircle
import androidx.compose.material.icons.filled.TrackChanges
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material.icons.filled.Waves
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Icônes Material partagées par l'interface.
 *
 * [crownFilled] utilise [Icons.Filled.WorkspacePremium] ; [crown] utilise [Icons.Outlined.WorkspacePremium].
 */
object SoulIcons {
  /**
   * This comes from the AutoMirrored set, so it is drawn flipped in a right-to-left layout, as are
   * the next five entries.
   */
  val back: ImageVector = Icons.AutoMirrored.Filled.ArrowBack
  val chevronRight: ImageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight
  /**
   * chevronDown comes from the plain Filled set; a downward arrow reads the same in either layout
   * direction.
   */
  val chevronDown: ImageVector = Icons.Filled.KeyboardArrowDown
  val list: ImageVector = Icons.AutoMirrored.Filled.List
  val book: ImageVector = Icons.AutoMirrored.Filled.MenuBook
  val playlist: ImageVector = Icons.AutoMirrored.Filled.QueueMusic
  val send: ImageVector = Icons.AutoMirrored.Filled.Send
  /**
   * From here on every entry uses the Filled style, except the two whose own comments say contour.
   */
  val add: ImageVector = Icons.Filled.Add
  val addCircle: ImageVector = Icons.Filled.AddCircle
  /**
   * at points to AlternateEmail and is a separate member from email below, which points to Email.
   */
  val at: ImageVector = Icons.Filled.AlternateEmail
  /**
   * sparkles and wand further down both resolve to AutoAwesome, so they render the same glyph.
   */
  val sparkles: ImageVector = Icons.Filled.AutoAwesome
  /**
   * moon uses NightsStay and sleep uses Bedtime. These are two different Material icons, so the
   * names are not interchangeable.
   */
  val moon: ImageVector = Icons.Filled.NightsStay
  val sleep: ImageVector = Icons.Filled.Bedtime
  val bluetooth: ImageVector = Icons.Filled.Bluetooth
  val bluetoothSearch: ImageVector = Icons.Filled.BluetoothSearching
  val check: ImageVector = Icons.Filled.Check
  val checkCircle: ImageVector = Icons.Filled.CheckCircle
  /**
   * circle points to RadioButtonUnchecked, a hollow ring, while check and checkCircle draw a check
   * mark.
   */
  val circle: ImageVector = Icons.Filled.RadioButtonUnchecked
  val close: ImageVector = Icons.Filled.Close
  val card: ImageVector = Icons.Filled.CreditCard
  val delete: ImageVector = Icons.Filled.Delete
  /**
   * document is backed by Material's Description icon.
   */
  val document: ImageVector = Icons.Filled.Description
  /** Handle for reordering a row. */
  val drag: ImageVector = Icons.Filled.DragHandle
  val edit: ImageVector = Icons.Filled.Edit
  val email: ImageVector = Icons.Filled.Email
  /**
   * expandLess and expandMore use the Expand pair, which is separate from chevronDown above
   * (KeyboardArrowDown).
   */
  val expandLess: ImageVector = Icons.Filled.ExpandLess
  val expandMore: ImageVector = Icons.Filled.ExpandMore
  val quote: ImageVector = Icons.Filled.FormatQuote
  /**
   * waveform points to GraphicEq.
   */
  val waveform: ImageVector = Icons.Filled.GraphicEq
  val headphones: ImageVector = Icons.Filled.Headphones
  /**
   * tray points to Inbox, and globe below points to Language.
   */
  val tray: ImageVector = Icons.Filled.Inbox
  val info: ImageVector = Icons.Filled.Info
  val key: ImageVector = Icons.Filled.Key
  val globe: ImageVector = Icons.Filled.Language
  val musicLibrary: ImageVector = Icons.Filled.LibraryMusic
  val lock: ImageVector = Icons.Filled.Lock
  val mic: ImageVector = Icons.Filled.Mic
  /**
   * more uses the horizontal dots icon, MoreHoriz.
   */
  val more: ImageVector = Icons.Filled.MoreHoriz
  val music: ImageVector = Icons.Filled.MusicNote
  /**
   * pause and play are the bare glyphs; playCircle, pauseCircle and stopCircle are their circled
   * forms.
   */
  val pause: ImageVector = Icons.Filled.Pause
  val play: ImageVector = Icons.Filled.PlayArrow

  /** Lecture, cercle plein. */
  val playCircle: ImageVector = Icons.Filled.PlayCircle

  /** Lecture, cercle en contour. */
  val playCircleOutline: ImageVector = Icons.Outlined.PlayCircle

  /**
   * pauseCircle exists only in the Filled style here, while playCircle has both a filled and an
   * outlined member.
   */
  val pauseCircle: ImageVector = Icons.Filled.PauseCircle
  val people: ImageVector = Icons.Filled.People
  val person: ImageVector = Icons.Filled.Person
  val personAdd: ImageVector = Icons.Filled.PersonAdd
  val personRemove: ImageVector = Icons.Filled.PersonRemove
  val phone: ImageVector = Icons.Filled.Phone
  /**
   * refresh, restore and cycle further down point to three distinct Material icons.
   */
  val refresh: ImageVector = Icons.Filled.Refresh
  val restore: ImageVector = Icons.Filled.Restore
  val search: ImageVector = Icons.Filled.Search
  /**
   * sensor points to Sensors.
   */
  val sensor: ImageVector = Icons.Filled.Sensors
  val settings: ImageVector = Icons.Filled.Settings
  val share: ImageVector = Icons.Filled.Share
  val skipNext: ImageVector = Icons.Filled.SkipNext
  val skipPrevious: ImageVector = Icons.Filled.SkipPrevious
  /**
   * leaf is backed by Spa.
   */
  val leaf: ImageVector = Icons.Filled.Spa
  val stop: ImageVector = Icons.Filled.Stop
  val stopCircle: ImageVector = Icons.Filled.StopCircle
  /**
   * scope is backed by TrackChanges.
   */
  val scope: ImageVector = Icons.Filled.TrackChanges
  val tune: ImageVector = Icons.Filled.Tune
  /**
   * eye points to Visibility.
   */
  val eye: ImageVector = Icons.Filled.Visibility

  /** Couronne, contour Material. */
  val crown: ImageVector = Icons.Outlined.WorkspacePremium

  /** Couronne, remplie. */
  val crownFilled: ImageVector = Icons.Filled.WorkspacePremium
  /**
   * sun points to WbSunny.
   */
  val sun: ImageVector = Icons.Filled.WbSunny
  /**
   * wand holds the same vector as sparkles. Each is its own field, so pointing one at a different
   * icon leaves the other unchanged.
   */
  val wand: ImageVector = Icons.Filled.AutoAwesome
  val drop: ImageVector = Icons.Filled.WaterDrop
  /**
   * cycle uses Autorenew.
   */
  val cycle: ImageVector = Icons.Filled.Autorenew
  val shield: ImageVector = Icons.Filled.Shield
  /**
   * signpost is backed by Explore.
   */
  val signpost: ImageVector = Icons.Filled.Explore
  val heart: ImageVector = Icons.Filled.Favorite
  /**
   * flexibility points to AccessibilityNew.
   */
  val flexibility: ImageVector = Icons.Filled.AccessibilityNew

  /** Vagues. */
  val waves: ImageVector = Icons.Filled.Waves

  /** Vent. */
  val wind: ImageVector = Icons.Filled.Air

  /** Arbre. */
  val tree: ImageVector = Icons.Filled.Park

  /** Nuage. */
  val lungs: ImageVector = Icons.Filled.Cloud

  /** Bulles. */
  val bubbles: ImageVector = Icons.Filled.BubbleChart

  /** Énergie / action. */
  val bolt: ImageVector = Icons.Filled.Bolt

  /** Connexion / réseau. */
  val hub: ImageVector = Icons.Filled.Hub

  /** Personne en méditation. */
  val hands: ImageVector = Icons.Filled.SelfImprovement

  /** Couverts. */
  val food: ImageVector = Icons.Filled.Restaurant

  /** Flamme. */
  val flame: ImageVector = Icons.Filled.LocalFireDepartment
}
